/*
 * Contact descriptor for the invite screen that adds phone-number and email-address lists to
 * InvitedUserDetails. The JSON overrides only delegate to the superclass, and fromJson returns
 * this subtype for chaining, so neither override reads or writes these two lists. The setters
 * store the given list itself rather than a copy, and the has-methods treat null and empty alike.
 */
package com.belrarex.zula.activities.invite_screen;

import com.belrarex.zula.model.server_interface.types.InvitedUserDetails;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitedUserDescriptor extends InvitedUserDetails {

    private ArrayList<String> phoneNumbers;
    private ArrayList<String> emailAddresses;


    public InvitedUserDescriptor() {
    }

    @Override
    public InvitedUserDescriptor fromJson(JSONObject json) {
        super.fromJson(json);
        return this;
    }


    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson();
    }

    public void setPhoneNumbers(ArrayList<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
    }

    public ArrayList<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public boolean hasPhoneNumbers() {
        return phoneNumbers != null && !phoneNumbers.isEmpty();
    }

    public void setEmailAddresses(ArrayList<String> emailAddresses) {
        this.emailAddresses = emailAddresses;
    }

    public ArrayList<String> getEmailAddresses() {
        return emailAddresses;
    }

    public boolean hasEmailAddresses() {
        return emailAddresses != null && !emailAddresses.isEmpty();
    }


}
