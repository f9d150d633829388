/*
 * Holds one group entry as a flat set of public fields named after its JSON keys, filled by
 * fromJson and written back by toJson with the same 30 keys and value types, so a record read and
 * re-serialised keeps its shape. Whether the entry counts as valid is decided by validate, which
 * looks only at group_id; fromJson itself never sets a valid flag.
 */
package com.belrarex.zula.model.server_interface.types;

import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.type_utils.StrUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupListItem extends GenericRecordType {

    /**
     * Leaves every field at its Java default (null, false or 0) until fromJson is called.
     */
    public GroupListItem(){}

    /**
     * Builds the record from a raw JSON string; any exception, from a malformed string or from
     * parsing, is caught and dropped, so fields not yet assigned keep their defaults.
     */
    public GroupListItem(String recString){
        try{
            this.fromJson(new JSONObject(recString)); //create from json object
        }catch (Exception e){}
    }

    public String owner_name, description, icon;
    public boolean is_member;
    public long conf_start_ts;
    /**
     * These flags and counters are stored as int, not boolean, and toJson writes them back as int,
     * so their numeric JSON form is kept.
     */
    public int only_admin_can_post, block_files,
        block_events, block_mail, block_conf_calls, suppress_noise_pns, pinned_count, unread_count;
    /**
     * create_ts is read as a double while the other timestamps are long, so fractional values in
     * that key are kept.
     */
    public double create_ts;
    public String owner, mail_name, name;
    public int all_can_invite, max_size;
    public String photo_url;
    public long photo_timestamp;
    public boolean is_support;
    public long last_activity_ts_1d, last_activity_ts_30d, last_activity_ts_7d;
    public boolean in_conf_call, is_open;
    public String group_id;
    public boolean is_conference;
    public String zula_url;

    /**
     * Reads each key into its field in one pass with no checks of its own; how a missing key maps
     * to a value is left to JsonParser.
     */
    @Override
    public GroupListItem fromJson(JSONObject json){
        this.owner_name = JsonParser.getString(json, "owner_name");
        this.description = JsonParser.getString(json, "description");
        this.icon = JsonParser.getString(json, "icon");
        this.is_member = JsonParser.getBoolean(json, "is_member");
        this.conf_start_ts = JsonParser.getLong(json, "conf_start_ts");
        this.only_admin_can_post = JsonParser.getInt(json, "only_admin_can_post");
        this.zula_url = JsonParser.getString(json, "zula_url");
        this.block_files = JsonParser.getInt(json, "block_files");
        this.create_ts = JsonParser.getDouble(json, "create_ts");
        this.block_events = JsonParser.getInt(json, "block_events");
        this.owner =JsonParser.getString(json, "owner");
        this.block_mail = JsonParser.getInt(json, "block_mail");
        this.all_can_invite = JsonParser.getInt(json, "all_can_invite");
        this.max_size = JsonParser.getInt(json, "max_size");
        this.photo_url = JsonParser.getString(json, "photo_url");
        this.mail_name = JsonParser.getString(json, "mail_name");
        this.block_conf_calls = JsonParser.getInt(json, "block_conf_calls");
        this.name = JsonParser.getString(json, "name");
        this.suppress_noise_pns = JsonParser.getInt(json, "suppress_noise_pns");
        this.photo_timestamp = JsonParser.getLong(json, "photo_timestamp");
        this.is_support = JsonParser.getBoolean(json, "is_support");
        this.pinned_count = JsonParser.getInt(json, "pinned_count");
        this.unread_count = JsonParser.getInt(json, "unread_count");
        this.last_activity_ts_1d = JsonParser.getLong(json, "last_activity_ts_1d");
        this.last_activity_ts_7d = JsonParser.getLong(json, "last_activity_ts_7d");
        this.last_activity_ts_30d = JsonParser.getLong(json, "last_activity_ts_30d");
        this.in_conf_call = JsonParser.getBoolean(json, "in_conf_call");
        this.is_open = JsonParser.getBoolean(json, "is_open");
        this.group_id = JsonParser.getString(json, "group_id");
        this.is_conference = JsonParser.getBoolean(json, "is_conference");

        return this;
    }

    /**
     * Validity rests on group_id alone, through StrUtils.allValid; every other field, name
     * included, plays no part.
     */
    @Override
    protected synchronized Boolean validate() {
        return StrUtils.allValid(this.group_id);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Writes every field under the key fromJson read it from; with org.json, putting a null
        // value removes the key, so null string fields such as icon or zula_url are left out of
        // the output rather than written as null.
        JSONObject json = new JSONObject();

        json.put("owner_name", this.owner_name);
        json.put("description", this.description);
        json.put("icon", this.icon);
        json.put("is_member", this.is_member);
        json.put("conf_start_ts", this.conf_start_ts);
        json.put("only_admin_can_post", this.only_admin_can_post);
        json.put("zula_url", this.zula_url);
        json.put("block_files", this.block_files);
        json.put("create_ts", this.create_ts);
        json.put("block_events", this.block_events);
        json.put("owner", this.owner);
        json.put("block_mail", this.block_mail);
        json.put("all_can_invite", this.all_can_invite);
        json.put("max_size", this.max_size);
        json.put("photo_url", this.photo_url);
        json.put("mail_name", this.mail_name);
        json.put("block_conf_calls", this.block_conf_calls);
        json.put("name", this.name);
        json.put("suppress_noise_pns", this.suppress_noise_pns);
        json.put("photo_timestamp", this.photo_timestamp);
        json.put("is_support", this.is_support);
        json.put("pinned_count", this.pinned_count);
        json.put("unread_count", this.unread_count);
        json.put("last_activity_ts_1d", this.last_activity_ts_1d);
        json.put("last_activity_ts_7d", this.last_activity_ts_7d);
        json.put("last_activity_ts_30d", this.last_activity_ts_30d);
        json.put("in_conf_call", this.in_conf_call);
        json.put("is_open", this.is_open);
        json.put("group_id", this.group_id);
        json.put("is_conference", this.is_conference);

        return json;
    }

}
