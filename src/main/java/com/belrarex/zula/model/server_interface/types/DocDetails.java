/*
 * Holds a document's metadata, read from and written to the server's snake_case JSON. fromJson
 * copies each field by key, then marks the record valid only when doc_id is present; a valid
 * record may run the ready listener. toJson writes the same keys back. Validity is worked out
 * again from docId on every isValid call.
 */
package com.belrarex.zula.model.server_interface.types;

import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.type_utils.StrUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DocDetails extends GenericRecordType {
    public String name;
    public String linkUrl;
    public String mimeType;
    public String uploaderName;
    public String annotation;
    public String source;
    /**
     * Read from the "size" key with getLong.
     */
    public long size;
    /**
     * Stored as an int from the "important" key, not as a boolean.
     */
    public int important;
    /**
     * Read from the "time_stamp" key as a double.
     */
    public double timeStampSec;
    public String groupId;
    public String docId;
    public String uploaderId;


    @Override
    public DocDetails fromJson(JSONObject jsonObject) {
        name = JsonParser.getString(jsonObject, "name");
        uploaderName = JsonParser.getString(jsonObject, "uploader_name");
        linkUrl = JsonParser.getString(jsonObject, "link_url");
        annotation = JsonParser.getString(jsonObject, "annotation");
        source = JsonParser.getString(jsonObject, "source");
        important =  JsonParser.getInt(jsonObject, "important");
        timeStampSec = JsonParser.getDouble(jsonObject, "time_stamp");
        groupId = JsonParser.getString(jsonObject, "group_id");
        docId = JsonParser.getString(jsonObject, "doc_id");
        uploaderId = JsonParser.getString(jsonObject, "uploader_id");
        mimeType = JsonParser.getString(jsonObject, "mime_type");
        size = JsonParser.getLong(jsonObject, "size");

        // Runs after every field is set, so a listener fired by setValid(true) sees the whole
        // record.
        setValid(validate());
        return this;
    }

    @Override
    protected synchronized Boolean validate() {
        return StrUtils.allValid(docId);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Builds the object without checking validity. org.json drops a key whose value is null,
        // so null string fields are left out.
        JSONObject result = new JSONObject();

        result.put("name", name);
        result.put("uploader_name", uploaderName);
        result.put("link_url", linkUrl);
        result.put("annotation", annotation);
        result.put("source", source);
        result.put("important",important);
        result.put("time_stamp", timeStampSec);
        result.put("group_id", groupId);
        result.put("doc_id", docId);
        result.put("uploader_id", uploaderId);
        result.put("mime_type", mimeType);
        result.put("size", size);

        return result;
    }
}
