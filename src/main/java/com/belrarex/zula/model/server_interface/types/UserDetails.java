/*
 * Holds a user's profile record as received from the server and converts it to and from org.json
 * objects. fromJson reads every field from one JSONObject, building the nested auth provider map
 * through parseAuthProviders and the inner AuthProviderStruct. It then marks the record valid only
 * when a JSON object was given and the user id passes StrUtils.isValid. toJson writes the same
 * keys back, turning the map into a nested object through toJsonObject. The getters return the
 * stored arrays and map themselves, so callers share them with this object.
 */
package com.belrarex.zula.model.server_interface.types;

import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDetails extends GenericRecordType {

    private int lastActivityTimestamp;
    private String userId;
    private String name;
    private String company;
    private String title;
    private boolean deleted;
    private String[] pendingMails;
    private int return_code;
    private boolean calls_off;
    private String[] idsAsHandles;
    private String[] verifiedEmails;
    private String email;
    private boolean pn_off;
    private String about_me;
    private double timestamp;
    private String message;
    /**
     * Keyed by the names found under auth_providers; fromJson always replaces it with a fresh
     * HashMap, which is empty when that key is absent or not an object.
     */
    private Map<String, AuthProviderStruct> authProviders;
    private int photoTimestamp;
    private String photoUrl;
    private boolean showVerifyNag;
    private boolean allowSkipVerify;

    public UserDetails() {
    }

    /**
     * Populates your object with JSON data
     *
     * @param j JSONObject,  may be null
     * @return this object
     */
    @Override
    public UserDetails fromJson(JSONObject j) {
        // Every field is overwritten on each call, so reusing an instance keeps nothing from an
        // earlier payload; keys missing from j take whatever JsonParser returns for them.
        lastActivityTimestamp = JsonParser.getInt(j, "last_activity_timestamp");
        userId = JsonParser.getString(j, "user_id");
        name = JsonParser.getString(j, "name");
        company = JsonParser.getString(j, "company");
        title = JsonParser.getString(j, "title");
        deleted = JsonParser.getBoolean(j, "deleted");
        pendingMails = JsonParser.parseStringArray(j, "pending_emails");
        return_code = JsonParser.getInt(j, "return_code");
        calls_off = JsonParser.getBoolean(j, "calls_off");
        idsAsHandles = JsonParser.parseStringArray(j, "ids");
        verifiedEmails = JsonParser.parseStringArray(j, "verified_emails");
        email = JsonParser.getString(j, "email");
        pn_off = JsonParser.getBoolean(j, "pn_off");
        about_me = JsonParser.getString(j, "about_me");
        timestamp = JsonParser.getDouble(j, "timestamp");
        message = JsonParser.getString(j, "message");
        // Unlike the JsonParser reads, this never yields null, only a possibly empty map.
        authProviders = parseAuthProviders(j, "auth_providers");
        photoTimestamp = JsonParser.getInt(j, "photo_timestamp");
        photoUrl = JsonParser.getString(j, "photo_url");
        showVerifyNag = JsonParser.getBoolean(j, "show_verify_nag");
        allowSkipVerify = JsonParser.getBoolean(j, "allow_skip_verify");

        // Validity depends only on j being non-null and the user id passing StrUtils.isValid. A
        // payload with just a user_id is valid, while a full payload without one is not.
        setValid(!(null == j || !StrUtils.isValid(userId)));
        return this;
    }

    /**
     * Generates a valid JSONObject from the fields
     *
     * @return valid JSONObject
     * @throws JSONException
     */
    @Override
    public JSONObject toJson() throws JSONException {
        // Uses the same keys fromJson reads, so a round trip keeps field names. org.json removes a
        // key whose value is null, so unset strings such as email are left out instead of written
        // as null, and a NaN or infinite timestamp makes put throw JSONException.
        return new JSONObject().put("last_activity_timestamp", lastActivityTimestamp)
                .put("user_id", userId).put("name", name).put("company", company)
                .put("title", title).put("deleted", deleted).put("pending_emails", pendingMails)
                .put("return_code", return_code).put("calls_off", calls_off).put("ids", idsAsHandles)
                .put("verified_emails", verifiedEmails).put("email", email)
                .put("pn_off", pn_off).put("about_me", about_me).put("timestamp", timestamp)
                .put("message", message).put("auth_providers", toJsonObject(authProviders))
                .put("photo_timestamp", photoTimestamp).put("photo_url", photoUrl)
                .put("show_verify_nag", showVerifyNag).put("allow_skip_verify", allowSkipVerify);
    }

    /**
     * Builds one AuthProviderStruct per key of the nested object under name; the name parameter
     * hides the name field inside this method.
     */
    private Map<String, AuthProviderStruct> parseAuthProviders(JSONObject j, String name) {
        Map<String, AuthProviderStruct> map = new HashMap<>();

        // A null object or key leaves the map empty.
        if ((null != j) && (null != name)) {
            try {
                // getJSONObject throws when the key is missing or not an object, which reaches the
                // catch and returns the empty map.
                JSONObject mapAsJson = j.getJSONObject(name);

                Iterator<String> i = mapAsJson.keys();

                while (i.hasNext()) {
                    String key = i.next();
                    // If an entry is not an object, the exception ends the loop: entries parsed
                    // before it stay in the map and the remaining keys are skipped.
                    map.put(key, new AuthProviderStruct().fromJson(mapAsJson.getJSONObject(key)));
                }
            } catch (JSONException e) {
                // intentionally blank
            }
        }

        return map;
    }

    /**
     * Mirrors parseAuthProviders for toJson by nesting each provider's JSON under its key; a
     * JSONException stops the loop and returns the entries written so far.
     */
    private JSONObject toJsonObject(Map<String, AuthProviderStruct> map) {
        JSONObject j = new JSONObject();

        try {
            for (Map.Entry<String, AuthProviderStruct> i : map.entrySet()) {
                // AuthProviderStruct.toJson returns null when its own build fails, and put with
                // null removes the key, so that provider is left out.
                j.put(i.getKey(), i.getValue().toJson());
            }
        } catch (JSONException e) {
        }

        return j;
    }

    public int getLastActivityTimestamp() {
        return lastActivityTimestamp;
    }

    public void setLastActivityTimestamp(int last_activity_timestamp) {
        this.lastActivityTimestamp = last_activity_timestamp;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String user_id) {
        this.userId = user_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String[] getPendingMails() {
        return pendingMails;
    }

    public void setPendingMails(String[] pending_mails) {
        this.pendingMails = pending_mails;
    }

    public int getReturn_code() {
        return return_code;
    }

    public void setReturn_code(int return_code) {
        this.return_code = return_code;
    }

    public boolean isCalls_off() {
        return calls_off;
    }

    public void setCalls_off(boolean calls_off) {
        this.calls_off = calls_off;
    }

    public String[] getIdsAsHandles() {
        return idsAsHandles;
    }

    public void setIdsAsHandles(String[] idsAsHandles) {
        this.idsAsHandles = idsAsHandles;
    }

    public String[] getVerifiedEmails() {
        return verifiedEmails;
    }

    public void setVerifiedEmails(String[] verifiedEmails) {
        this.verifiedEmails = verifiedEmails;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isPn_off() {
        return pn_off;
    }

    public void setPn_off(boolean pn_off) {
        this.pn_off = pn_off;
    }

    public String getAbout_me() {
        return about_me;
    }

    public void setAbout_me(String about_me) {
        this.about_me = about_me;
    }

    public double getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(double timestamp) {
        this.timestamp = timestamp;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, AuthProviderStruct> getAuthProviders() {
        return authProviders;
    }

    public void setAuthProviders(Map<String, AuthProviderStruct> authProviders) {
        this.authProviders = authProviders;
    }

    public int getPhotoTimestamp() {
        return photoTimestamp;
    }

    public void setPhotoTimestamp(int photoTimestamp) {
        this.photoTimestamp = photoTimestamp;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public boolean isShowVerifyNag() {
        return showVerifyNag;
    }

    public void setShowVerifyNag(boolean showVerifyNag) {
        this.showVerifyNag = showVerifyNag;
    }

    public boolean isAllowSkipVerify() {
        return allowSkipVerify;
    }

    public void setAllowSkipVerify(boolean allowSkipVerify) {
        this.allowSkipVerify = allowSkipVerify;
    }

    /**
     * Reads and writes the four keys of one auth_providers entry; its fromJson never calls
     * setValid.
     */
    private class AuthProviderStruct extends GenericRecordType {
        int timestamp;
        String photoUrl;
        String id;
        String userName;

        public AuthProviderStruct() {
        }

        @Override
        public AuthProviderStruct fromJson(JSONObject j) {
            timestamp = JsonParser.getInt(j, "timestamp");
            photoUrl = JsonParser.getString(j, "photo_url");
            id = JsonParser.getString(j, "id");
            userName = JsonParser.getString(j, "user_name");
            return this;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            // Stays null if building fails, which toJsonObject turns into leaving this entry out.
            JSONObject j = null;
            try {
                j = new JSONObject().put("timestamp", timestamp).put("photo_url", photoUrl)
                        .put("id", id).put("user_name", userName);
            } catch (JSONException e) {
                // intentionally blank
            }
            return j;
        }
    }
}
