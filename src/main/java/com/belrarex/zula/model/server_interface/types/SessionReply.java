/*
 * Parses the session reply into private fields and writes the same keys back out, exposing the
 * values through read-only getters. Two fields are derived rather than copied: disableCalls
 * combines two JSON flags, and disableMailUi is read from inside the "config" sub-map. Validity
 * rests only on the session token.
 */
package com.belrarex.zula.model.server_interface.types;

import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Session data returned by the server: session token, user details, client version info and config flags.
 * */
public class SessionReply extends GenericRecordType {


    private String sessionToken;
    private String userId;
    private String name;
    private String photoUrl;
    private String latestVersion;
    private String latestVersionUrl;
    private boolean clientSupported;
    private String updateMessage;
    private boolean disableCalls;
    private String disableCallsMessage;
    private String message;
    /**
     * Holds everything under "config" as returned by JsonParser.parseSubMap. disableMailUi is
     * taken from this map during fromJson.
     */
    private Map<String, Object> configMap;
    private boolean disableMailUi;
    private String userEmail;
    private boolean hasPasswordFlag;
    private ArrayList<String> coworkerDomains;
    private boolean showVerifyNag;
    private boolean allowSkipVerify;

    @Override
    public SessionReply fromJson(JSONObject json) {
        sessionToken = JsonParser.getString(json, "session_token");
        userId = JsonParser.getString(json, "user_id");
        name = JsonParser.getString(json, "name");
        photoUrl = JsonParser.getString(json, "photo_url");
        latestVersion = JsonParser.getString(json, "latest_version");
        latestVersionUrl = JsonParser.getString(json, "latest_version_url");
        clientSupported = JsonParser.getBoolean(json, "client_supported");
        updateMessage = JsonParser.getString(json, "update_message");
        // True only when both "disable_calls" and "disable_c2call" read as true. For example, true
        // plus false gives false.
        disableCalls = JsonParser.getBoolean(json, "disable_calls") && JsonParser.getBoolean(json, "disable_c2call");
        disableCallsMessage = JsonParser.getString(json, "disable_calls_message");
        message = JsonParser.getString(json, "message");
        configMap = JsonParser.parseSubMap(json, "config");
        // Set only when the "disable_mail_ui" entry equals the string "1" under Object.equals. Any
        // other value, or a missing key, leaves it false.
        disableMailUi = configMap.containsKey("disable_mail_ui") && configMap.get("disable_mail_ui").equals("1");
        hasPasswordFlag = JsonParser.getBoolean(json, "has_password");
        userEmail = JsonParser.getString(json, "email");

        this.coworkerDomains = JsonParser.parseJsonArray(json, "coworker_domains", String.class);
        this.showVerifyNag = JsonParser.getBoolean(json, "show_verify_nag");
        this.allowSkipVerify = JsonParser.getBoolean(json, "allow_skip_verify");

        // A reply without a valid session_token is marked invalid, even if every other field is
        // present.
        setValid(StrUtils.allValid(sessionToken));
        return this;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("session_token", sessionToken);
        json.put("user_id", userId);
        json.put("name", name);
        json.put("photo_url", photoUrl);
        json.put("latest_version", latestVersion);
        json.put("latest_version_url", latestVersionUrl);
        json.put("client_supported", clientSupported);
        json.put("update_message", updateMessage);
        json.put("disable_calls", disableCalls);
        // The combined disableCalls value is written under both keys, so parsing the output again
        // gives the same disableCalls.
        json.put("disable_c2call", disableCalls);
        json.put("disable_calls_message", disableCallsMessage);
        json.put("message", message);
        // disableMailUi has no key of its own in the output. It survives a round trip only because
        // it is still present inside configMap.
        json.put("config", new JSONObject(configMap));
        json.put("has_password", hasPasswordFlag);
        json.put("email", userEmail);
        // org.json removes a key whose value is put as null, so a null domain list leaves out
        // "coworker_domains" entirely.
        json.put("coworker_domains", coworkerDomains != null ? new JSONArray(coworkerDomains) : null);
        json.put("show_verify_nag", showVerifyNag);
        json.put("allow_skip_verify", allowSkipVerify);
        return json;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getLatestVersion() {
        return latestVersion;
    }
    public String getLatestVersionUrl() {
        return latestVersionUrl;
    }
    public boolean isClientSupported() {
        return clientSupported;
    }
    public String getUpdateMessage() {
        return updateMessage;
    }
    public boolean isDisableCalls() {
        return disableCalls;
    }
    public String getDisableCallsMessage() {
        return disableCallsMessage;
    }
    public String getMessage() {
        return message;
    }
    public Map<String, Object> getConfigMap() {
        // Returns the stored map itself, so changes made by a caller show up in later toJson
        // output. They do not change the already-derived disableMailUi.
        return configMap;
    }

    public boolean isDisableMailUi() {
        return disableMailUi;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public boolean hasPassword() {
        return hasPasswordFlag;
    }

    public ArrayList<String> getCoworkerDomains() {
        return coworkerDomains;
    }

    public boolean isShowVerifyNag() {
        return showVerifyNag;
    }

    public boolean isAllowSkipVerify() {
        return allowSkipVerify;
    }
}
