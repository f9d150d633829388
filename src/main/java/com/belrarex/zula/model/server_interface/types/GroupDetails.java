package com.belrarex.zula.model.server_interface.types;

import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One group's full details as read from the server. The record counts as valid only after fromJson
 * finds a group name.
 */
public class GroupDetails extends GenericRecordType {

    //Basic info

    /**
     * The group's name
     */
    private String groupName;

    /**
     * The group's ID
     */
    private String groupId;

    /**
     * The group's mission
     */
    private String groupMission;

    /**
     * The group's picture
     */
    private String groupPictureUrl;

    /**
     * The group's mail
     */
    private String groupEmail;

    /**
     * The email domain
     */
    private String groupEmailDomain;

    /**
     * True to turn off push notification sounds for the group
     */
    private boolean quietPushNotifications;

    /**
     * True if all group members can invite
     */
    private boolean allCanInvite;

    /**
     * Timestamp of the group picture
     */
    private long groupPictureTimestamp;

    /**
     * True if noisy push notifications of the group are suppressed
     */
    private boolean suppressNoisePns;

    /**
     * Status of group's block conf calls
     */
    private boolean blockConfCalls;

    /**
     * Number of group members
     */
    private int memberCount;

    /**
     * The invited group member list
     */
    private ArrayList<Invited> invitedList;

    /**
     * The group member list
     */
    private ArrayList<Member> memberList;

    /**
     * The c2call ID of the group
     */
    private String c2CallGroupId;

    //Security related fields

    /**
     * If true, group is open to public and do not need to be accepted by admin
     */
    private boolean open;

    /**
     * The url of this group for zulaweb
     */
    private String zulaUrl;

    /**
     * Owner id
     */
    private String owner;


    /**
     * Ctor
     */
    public GroupDetails(){
        // Starts invalid, so an instance that has not been filled by fromJson is not taken for a
        // real group. fromJson sets validity again.
        setValid(false);
    }

    /**
     * Parses a JsonObject to a GroupDetails object
     * @param jsonObject The JsonObject to parse
     * @return GroupDetails
     */
    @Override
    public GroupDetails fromJson(JSONObject jsonObject) {
        groupName = JsonParser.getString(jsonObject, "name");
        groupId = JsonParser.getString(jsonObject, "group_id");
        groupMission = JsonParser.getString(jsonObject, "description");
        groupPictureUrl = JsonParser.getString(jsonObject, "photo_url");
        groupPictureTimestamp = JsonParser.getLong(jsonObject, "photo_timestamp");
        groupEmail = JsonParser.getString(jsonObject, "mail_name");
        groupEmailDomain = JsonParser.getString(jsonObject, "mail_domain");
        quietPushNotifications = JsonParser.getBoolean(jsonObject, "pn_sound_off");
        open = JsonParser.getBoolean(jsonObject, "is_open");
        zulaUrl = JsonParser.getString(jsonObject, "zula_url");
        allCanInvite = JsonParser.getBoolean(jsonObject, "all_can_invite");
        suppressNoisePns = JsonParser.getBoolean(jsonObject, "suppress_noise_pns");
        blockConfCalls = JsonParser.getBoolean(jsonObject, "block_conf_calls");
        memberCount = JsonParser.getInt(jsonObject, "member_count");
        c2CallGroupId = JsonParser.getString(jsonObject, "c2call_group_id");
        owner =JsonParser.getString(jsonObject, "owner");
        // Each element of the "invited" and "members" arrays is parsed by that element class's own
        // fromJson, so each list entry carries its own validity.
        invitedList = JsonParser.parseJsonArrayToGenericRecords(jsonObject, "invited", Invited.class);
        memberList = JsonParser.parseJsonArrayToGenericRecords(jsonObject, "members", Member.class);
        // Validity rests on the name alone. A group with an id but no name is invalid, and no
        // other missing field affects this.
        setValid(StrUtils.allValid(groupName));
        return this;
    }

    /**
     * Converts the group to a JsonObject
     * @return Json representation of the group
     * @throws JSONException
     */
    @Override
    public JSONObject toJson() throws JSONException {
        // Writes only a subset of what fromJson reads. group_id, owner, suppress_noise_pns,
        // block_conf_calls and both member lists are left out, so toJson followed by fromJson
        // drops them.
        return new JSONObject()
                .put("name", groupName)
                .put("description", groupMission)
                .put("photo_url", groupPictureUrl)
                .put("photo_timestamp", groupPictureTimestamp)
                .put("mail_name", groupEmail)
                .put("mail_domain", groupEmailDomain)
                .put("pn_sound_off", quietPushNotifications)
                .put("is_open", open)
                .put("zula_url", zulaUrl)
                .put("all_can_invite", allCanInvite)
                .put("member_count", memberCount)
                .put("c2call_group_id", c2CallGroupId);
    }

    /**
     * @return The group's name
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * @return The group's ID
     */
    public String getGroupId() {
        return groupId;
    }

    /**
     * @return The group's mission
     */
    public String getGroupMission() {
        return groupMission;
    }

    /**
     * @return The group's picture url
     */
    public String getGroupPictureUrl() {
        return groupPictureUrl;
    }

    /**
     * Use getWholeEmail for sending actions like invite to this email
     * @return The group's email(the part before the @). Use getWholeEmail if you need to use this address(send etc.)
     */
    public String getGroupEmail() {
        return groupEmail;
    }

    /**
     * @return The domain of the email(The part after the @)
     */
    public String getGroupEmailDomain() {
        return groupEmailDomain;
    }

    /**
     * @return This group's whole email address (name@domain)
     */
    public String getWholeEmail(){
        return String.format("%s@%s", getGroupEmail(), getGroupEmailDomain());
    }

    /**
     * @return True if this group has quiet notifications
     */
    public boolean isQuietPushNotifications() {
        return quietPushNotifications;
    }

    /**
     * Sets this group's name
     * @param groupName The new name
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Sets the group's mission
     * @param groupMission The new mission
     */
    public void setGroupMission(String groupMission) {
        this.groupMission = groupMission;
    }

    /**
     * Sets the group's picture url
     * @param groupPictureUrl The new picture url
     */
    public void setGroupPictureUrl(String groupPictureUrl) {
        this.groupPictureUrl = groupPictureUrl;
    }

    /**
     * Setts the group's email(The part before the @)
     * @param groupEmail The new email
     */
    public void setGroupEmail(String groupEmail) {
        this.groupEmail = groupEmail;
    }

    /**
     * Sets the group's email domain (The part after the @)
     * @param groupEmailDomain The new domain
     */
    public void setGroupEmailDomain(String groupEmailDomain) {
        this.groupEmailDomain = groupEmailDomain;
    }

    /**
     * Setts email address from whole email, e.g name@mail.com
     * @param emailAddress The email address
     */
    public void parseAndSetGroupEmailAddress(String emailAddress){
        String[] split = emailAddress.split("@");
        if (split.length < 2) {
            return;
        }
        setGroupEmail(split[0]);
        setGroupEmailDomain(split[1]);
    }

    /**
     * Sets the group's quiet push mode
     * @param quietPushNotifications The new quiet push
     */
    public void setQuietPushNotifications(boolean quietPushNotifications) {
        this.quietPushNotifications = quietPushNotifications;
    }

    /**
     * @return True if all group's members can invite
     */
    public boolean isAllCanInvite() {
        return allCanInvite;
    }

    /**
     * Setts if all group's members can invite
     * @param allCanInvite The new can invite
     */
    public void setAllCanInvite(boolean allCanInvite) {
        this.allCanInvite = allCanInvite;
    }

    /**
     * @return The timestamp of pic update
     */
    public long getGroupPictureTimestamp() {
        return groupPictureTimestamp;
    }

    /**
     * Setts the timestamp of the last pic update
     * @param groupPictureTimestamp The new timestamp
     */
    public void setGroupPictureTimestamp(long groupPictureTimestamp) {
        this.groupPictureTimestamp = groupPictureTimestamp;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Backed by suppressNoisePns, the "suppress_noise_pns" key, despite the different name.
     */
    public boolean isBlockNoisePN() {
        return suppressNoisePns;
    }

    public boolean isBlockConfCalls() {
        return blockConfCalls;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public String getZulaUrl() {
        return zulaUrl;
    }

    public void setZulaUrl(String zulaUrl) {
        this.zulaUrl = zulaUrl;
    }

    /**
     * Set only by fromJson. There is no setter, and toJson does not write it.
     */
    public String getOwner() {
        return owner;
    }

    /**
     * Taken from "member_count" on its own. Nothing here keeps it equal to the size of memberList.
     */
    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    /**
     * Returns the field itself, so changes made by a caller change this record. It is null until
     * fromJson runs.
     */
    public ArrayList<Invited> getInvitedList() {
        return invitedList;
    }

    /**
     * Returns the field itself, not a copy. It is null until fromJson runs.
     */
    public ArrayList<Member> getMemberList() {
        return memberList;
    }

    /**
     * @return Returns C2Call's group id
     */
    public String getC2CallGroupId() {
        return c2CallGroupId;
    }

    /**
     * Represents a generic Zula user
     */
    public static class Member extends GenericRecordType {

        /**
         * The user's id
         */
        public String userId;

        /**
         * The user's name
         */
        public String name;

        /**
         * Is this user invite, and if so as what - name ot mail
         */
        private String invitedAs;

        /**
         * The user's title(position)
         */
        public String title;

        /**
         * True if the user wants to have incoming audiocalls
         */
        public boolean allowIncomingCalls;

        /**
         * The user's company name
         */
        public String company;

        /**
         * True if the user wants to have incoming text messages
         */
        public boolean allowIncomingText;

        /**
         * True if push notifications are off
         */
        public boolean pnOff;

        /**
         * True if the user is in a conference call
         */
        public boolean inConfCall;

        /**
         * True if the user set audio Noises to off
         */
        public boolean pnSoundOff;

        /**
         * The user's c2call Id
         */
        public String c2CallId;

        /**
         * The time stamp of the user's profile picture
         */
        public long photoTimeStamp;

        /**
         * The user's profile pic URL
         */
        public String photoUrl;

        /**
         * Ctor
         */
        public Member(){
        }

        /**
         * A member counts as valid only when it has a user id. Every other field may be missing.
         */
        @Override
        public Member fromJson(JSONObject jsonObject) {
            userId = JsonParser.getString(jsonObject, "user_id");
            name = JsonParser.getString(jsonObject, "name");
            invitedAs = JsonParser.getString(jsonObject, "invited_as");
            title = JsonParser.getString(jsonObject, "title");
            allowIncomingCalls = JsonParser.getBoolean(jsonObject, "allow_incoming_calls");
            company = JsonParser.getString(jsonObject, "company");
            allowIncomingText = JsonParser.getBoolean(jsonObject, "allow_incoming_text");
            pnOff = JsonParser.getBoolean(jsonObject, "pn_off");
            inConfCall = JsonParser.getBoolean(jsonObject, "in_conf_call");
            pnSoundOff = JsonParser.getBoolean(jsonObject, "pn_sound_off");
            c2CallId = JsonParser.getString(jsonObject, "c2call_id");
            photoTimeStamp = JsonParser.getLong(jsonObject, "photo_timestamp");
            photoUrl = JsonParser.getString(jsonObject, "photo_url");
            setValid(StrUtils.allValid(userId));
            return this;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            return null;
        }

        public String getUserId() {
            return userId;
        }

        /**
         * @return The way this member appears in the invite list
         */
        public String getInvitedAs() {
            return invitedAs;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Represents an invited member, that hasn't yet accepted its role
     */
    public static class Invited extends GenericRecordType {

        /**
         * The member mail
         */
        String toHandle;

        /**
         * The member full name
         */
        String toName;

        /**
         * User id
         */
        String userId;

        /**
         * Reads only to_handle and to_name. Validity depends on to_handle alone.
         */
        @Override
        public Invited fromJson(JSONObject jsonObject) {
            toHandle = JsonParser.getString(jsonObject, "to_handle");
            toName = JsonParser.getString(jsonObject, "to_name");
            setValid(StrUtils.allValid(toHandle));
            return this;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            return null;
        }

        public String getToHandle() {
            return toHandle;
        }

        public String getToName() {
            return toName;
        }
    }

}
