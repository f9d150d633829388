/*
 * Holds a member's name, id, company, title and photo, read from and written to JSON under the
 * same six keys; validate accepts it only when both name and userId pass StrUtils.allValid.
 */
package com.belrarex.zula.model.server_interface.types;

import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.type_utils.StrUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberItem extends GenericRecordType {

    public String name, userId, company, title, photoUrl;
    public long photoTimeStamp;


    public MemberItem(){}

    public MemberItem(JSONObject from){
        this.fromJson(from);
    }

    /**
     * Both name and userId are checked together, so a valid userId alone is not enough; company,
     * title and photo fields play no part.
     */
    @Override
    protected synchronized Boolean validate() {
        return StrUtils.allValid(name, userId);
    }

    @Override
    public MemberItem fromJson(JSONObject jsonObject) {
        name = JsonParser.getString(jsonObject, "name");
        userId = JsonParser.getString(jsonObject, "user_id");
        company = JsonParser.getString(jsonObject, "company");
        title = JsonParser.getString(jsonObject, "title");
        photoUrl = JsonParser.getString(jsonObject, "photo_url");
        photoTimeStamp = JsonParser.getLong(jsonObject, "photo_timestamp");
        return this;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // photoTimeStamp is a primitive long and so is always written, while null string fields
        // are dropped by org.json.
        return new JSONObject()
            .put("name", name)
            .put("user_id", userId)
            .put("company", company)
            .put("title", title)
            .put("photo_url", photoUrl)
            .put("photo_timestamp", photoTimeStamp);
    }

}
