package com.belrarex.zula.model.server_interface.types;

import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.type_utils.StrUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/**
 * A person who can be invited to groups. Validity depends on the user id.
 */
public class InvitedUserDetails extends GenericRecordType {

    public static final String DEVICE_SOURCE = "device";

    /**
     * Group identifiers in which the invitation must be checked
     * e.g group id
     */
    private String[] groupIds;

    private String userId;

    /**
     * The user's Linked In id
     */
    private String linkedInId;

    /**
     * The user's name
     */
    private String name;

    /**
     * The user's job title
     */
    private String title;

    /**
     * The user's company name
     */
    private String company;

    /**
     * The user's handle to invite,
     * e.g Linked In id
     */
    private String loginHandle;

    /**
     * Where the loginHandle was taken from, e.g LinkedIn
     */
    private String source;

    /**
     * True if the user is already invited
     */
    private boolean invited;

    /**
     * True if the user is already a group member
     */
    private boolean member;

    /**
     * The user's picture
     */
    private String photoUrl;

    @Override
    public InvitedUserDetails fromJson(JSONObject jsonObject) {
        groupIds = JsonParser.parseStringArray(jsonObject, "group_ids");
        userId = JsonParser.getString(jsonObject, "user_id");
        linkedInId = JsonParser.getString(jsonObject, "li_id");
        name = JsonParser.getString(jsonObject, "name");
        title = JsonParser.getString(jsonObject, "title");
        company = JsonParser.getString(jsonObject, "company");
        loginHandle = JsonParser.getString(jsonObject, "login_handle");
        source = JsonParser.getString(jsonObject, "source");
        invited = JsonParser.getBoolean(jsonObject,"invited");
        member = JsonParser.getBoolean(jsonObject,"is_member");
        photoUrl = JsonParser.getString(jsonObject, "photo_url");
        // Uses isValid on the single user id, where the other records call allValid.
        setValid(StrUtils.isValid(userId));
        return this;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Every parsed field is written, so the flags survive if this JSON is parsed again.
        return new JSONObject()
            .put("group_ids", groupIds != null ? new JSONArray(Arrays.asList(groupIds)) : null)
            .put("user_id", userId)
            .put("li_id", linkedInId)
            .put("name", name)
            .put("title", title)
            .put("company", company)
            .put("login_handle", loginHandle)
            .put("source", source)
            .put("invited", invited)
            .put("is_member", member)
            .put("photo_url", photoUrl);
    }

    /**
     * Compares contacts by source, name and user id
     * @param o Invited user to compare to
     * @return True if the source, name and (non-null) user id of the two are the same
     */
    @Override
    public boolean equals(Object o) {
        // source and name may be null; two nulls compare as equal.
        // A null userId on either side makes the result false, so a record without a user id is
        // unequal to every record, itself included.
        boolean res = false;
        if (o instanceof InvitedUserDetails){
            InvitedUserDetails invitedUserDetails = (InvitedUserDetails) o;
            res = (source == null ? invitedUserDetails.source == null : source.equals( invitedUserDetails.source)) &&
                (name == null ? invitedUserDetails.name == null : name.equals(invitedUserDetails.name)) &&
                userId != null && invitedUserDetails.userId != null && userId.equals(invitedUserDetails.userId);
        }
        return res;
    }

    /**
     * @return The hashcode of the object
     */
    @Override
    public int hashCode() {
        // Uses the same three fields as equals, each treated as 0 when null, so records that are
        // equal also hash alike.
        int result = userId != null ? userId.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (source != null ? source.hashCode() : 0);
        return result;
    }

    /**
     * Returns the array itself, not a copy.
     */
    public String[] getGroupIds() {
        return groupIds;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getCompany() {
        return company;
    }

    public String getLoginHandle() {
        return loginHandle;
    }

    public String getSource() {
        return source;
    }

    public boolean isInvited() {
        return invited;
    }

    public void setGroupIds(String[] groupIds) {
        this.groupIds = groupIds;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLinkedInId() {
        return linkedInId;
    }

    public void setLinkedInId(String linkedInId) {
        this.linkedInId = linkedInId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setLoginHandle(String loginHandle) {
        this.loginHandle = loginHandle;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setInvited(boolean invited) {
        this.invited = invited;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public boolean isMember() {
        return member;
    }

    public void setMember(boolean member) {
        this.member = member;
    }
}
