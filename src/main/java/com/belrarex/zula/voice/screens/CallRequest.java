/*
 * Serializable description of a call to start: group flag, email-addressing flag, target id,
 * purple id, display name and group members. Setters return this, so CallPolicies can chain them
 * when building the request it passes to CallActivity. toString lists the fields by reflection.
 */
package com.belrarex.zula.voice.screens;

import com.belrarex.zula.model.server_interface.types.GroupDetails;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;

public class CallRequest implements Serializable {
    /**
     * Both boolean fields default to false until set.
     */
    private boolean isGroupCall;
    // is the callee addressed by email
    private boolean isUserEmail;
    //id to call
    private String toId = null;
    // the purple id of the call
    private String purpleId;
    //to display of the call screen
    private String displayName;
    //group call members
    private ArrayList<GroupDetails.Member> groupMembers;

    public boolean isUserEmail() {
        return isUserEmail;
    }

    public CallRequest setUserIsEmail( boolean userIsEmail ) {
        this.isUserEmail = userIsEmail;
        return this;
    }

    public boolean isGroupCall() {
        return isGroupCall;
    }

    public CallRequest setGroupCall(boolean isGroupCall) {
        this.isGroupCall = isGroupCall;
        return this;
    }

    public String getToId() {
        return toId;
    }

    /**
     * This setter writes toId, the same field getToId reads, despite the differing name.
     */
    public CallRequest setToC2CId(String toId) {
        this.toId = toId;
        return this;
    }

    public CallRequest setGroupMembers( ArrayList<GroupDetails.Member> members) {
        this.groupMembers = members;
        return this;
    }

    public ArrayList<GroupDetails.Member> getGroupMembers() {
        return groupMembers;
    }

    public CallRequest setDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public CallRequest setPurpleId(String purpleId) {
        this.purpleId = purpleId;
        return this;
    }

    public String getPurpleId() {
        return this.purpleId;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        // getDeclaredFields includes private fields, and reading them here is allowed because the
        // code runs inside CallRequest itself. Field order is unspecified, and entries are
        // appended with no separator, for example isGroupCall:falseisUserEmail:true.
        for( Field field : CallRequest.class.getDeclaredFields() ) {
            try {
                builder.append(field.getName()).append(":").append(field.get(this));
            } catch ( Exception e ) {
                // If a value cannot be read, the field's type is printed in place of its value.
                builder.append(field.getName()).append(":").append(field.getType());
            }
        }
        return builder.toString();
    }
}
