/*
 * Pairs a mentioned user's id with a display name, built either from JSON or directly from the two
 * values; only userId decides validity.
 */
package com.belrarex.zula.model.server_interface.types;

import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.type_utils.StrUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MentionRecord extends GenericRecordType {

    public String userId, name;

    public MentionRecord() {
    }

    public MentionRecord(JSONObject jsonObject) {
        fromJson(jsonObject);
    }

    /**
     * Sets the fields directly without any JSON, so validity still depends on what validate finds
     * in userId.
     */
    public MentionRecord(String userId, String name){
        this.userId = userId;
        this.name = name;
    }

    @Override
    public MentionRecord fromJson(JSONObject jsonObject) {
        userId = JsonParser.getString(jsonObject, "user_id");
        name = JsonParser.getString(jsonObject, "name");
        return this;
    }

    @Override
    public Boolean validate() {
        return StrUtils.allValid(userId);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // A null name is dropped from the output by org.json rather than written.
        return new JSONObject().put("user_id", userId).put("name", name);
    }

}
