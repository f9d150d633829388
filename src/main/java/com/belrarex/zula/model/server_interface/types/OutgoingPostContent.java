/*
 * Builds the JSON body for a post being sent and parses the matching records that come back.
 * OutgoingPostContent holds the text, the attention flag, mentions, attachments and at most one
 * ActionRecord. The nested AttachmentRecord carries file metadata, an optional inline body and a
 * JPEG thumbnail that it makes from a Bitmap. Actions are polymorphic: ActionRecordFactory reads
 * the "type" key and creates either a ResponseActionRecord ("approval") or an EventActionRecord
 * ("event"), and each subclass writes its own type back in toJson. Validity comes from the
 * validate overrides rather than from setValid in fromJson.
 */
package com.belrarex.zula.model.server_interface.types;

import android.graphics.Bitmap;
import android.util.Base64;

import com.belrarex.zula.constants.ImageSizes;
import com.belrarex.zula.utils.BinarisingStrings;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content of a post being sent: text, attention flag, an optional action, mentions and attachments.
 */

public class OutgoingPostContent extends GenericRecordType {

    public String text;
    /**
     * Stored in JSON under the key "attention", both when read and when written.
     */
    public boolean shout;
    /**
     * Starting as empty arrays means a post built only through setters still serializes to empty
     * "attachments" and "mentions" arrays instead of nulls.
     */
    public AttachmentRecord[] attachments = new AttachmentRecord[0];
    public ActionRecord action;
    public MentionRecord[] mentions = new MentionRecord[0];

    public OutgoingPostContent() {
        // A new instance starts out invalid. Only the validate override, which looks at text
        // alone, decides validity after that.
        setValid(false);
    }

    public OutgoingPostContent setText(String text) {
        this.text = text;
        return this;
    }

    public OutgoingPostContent setShout(boolean shout) {
        this.shout = shout;
        return this;
    }

    public boolean isShout() {
        return shout;
    }

    public OutgoingPostContent setAttachments(AttachmentRecord[] attachments) {
        this.attachments = attachments;
        return this;
    }

    @Override
    public OutgoingPostContent fromJson(JSONObject json) {
        text = JsonParser.getString(json, "text");
        shout = JsonParser.getBoolean(json, "attention");
        // The factory returns null for any type other than "approval" or "event", so action may be
        // null after parsing.
        action = new ActionRecordFactory().fromJson(JsonParser.getJsonObject(json, "action"));
        mentions = childrenFromJsonArray(json, "mentions", MentionRecord.class);
        attachments = childrenFromJsonArray(json, "attachments", AttachmentRecord.class);
        return this;
    }

    @Override
    protected synchronized Boolean validate() {
        // A post is valid when its text passes StrUtils.allValid. Attachments, mentions and the
        // action play no part.
        return StrUtils.allValid(text);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("text", text);
        // The key is written only when shout is true, so a post without the flag has no
        // "attention" key at all.
        if (shout) json.put("attention", shout);
        // jsonOrNull handles a null action, which happens when no action was set or the factory
        // did not recognise the type.
        json.put("action", jsonOrNull(action));
        json.put("mentions", jsonArrayFromChildren(mentions));
        json.put("attachments", jsonArrayFromChildren(attachments));
        return json;
    }

    public String getText() {
        return text;
    }

    public AttachmentRecord[] getAttachments() {
        return attachments;
    }

    //------------------------------------------------Attachment-----------------------------------------------
    public static class AttachmentRecord extends GenericRecordType {

        /**
         * Metadata for one attached file.
         */
        public String name;
        public String mimeType;
        public String annotation;
        public String bodyUrl;
        public String linkUrl;
        public byte[] shortDocBody;
        public String uploadUrl;
        public String docId;
        /**
         * Filled only through setThumbnailBitmap and read back by the two getThumbnail methods. It
         * is not part of fromJson.
         */
        private byte[] jpegAsByteArray;

        public AttachmentRecord setName(String name) {
            this.name = name;
            return this;
        }

        public AttachmentRecord setAnnotation(String annotation) {
            this.annotation = annotation;
            return this;
        }

        public AttachmentRecord setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public AttachmentRecord setLinkUrl(String linkUrl) {
            this.linkUrl = linkUrl;
            return this;
        }

        public AttachmentRecord setBodyUrl(String bodyUrl) {
            this.bodyUrl = bodyUrl;
            return this;
        }

        public AttachmentRecord setShortDocBody(byte[] shortDocBody) {
            this.shortDocBody = shortDocBody;
            return this;
        }

        @Override
        protected synchronized Boolean validate() {
            // Valid when any one of the four identifiers passes StrUtils.anyValid, or when a
            // non-empty thumbnail exists. For example, a record with only a name set is valid, and
            // a record with only mimeType set is not.
            return StrUtils.anyValid(docId, linkUrl, bodyUrl, name)
                    || (jpegAsByteArray != null && jpegAsByteArray.length > 0);
        }

        public String getMimeType() {
            return mimeType;
        }

        public String getUploadUrl() {
            return uploadUrl;
        }

        public String getDocId() {
            return docId;
        }

        public String getName() {
            return name;
        }

        @Override
        public AttachmentRecord fromJson(JSONObject json) {
            // Reads a different set of keys than toJson writes: mime_type, doc_id and upload_url
            // here, against name, thumb, body and the URLs there. Parsing and serializing are
            // therefore not inverses of each other.
            mimeType = JsonParser.getString(json, "mime_type");
            docId = JsonParser.getString(json, "doc_id");
            uploadUrl = JsonParser.getString(json, "upload_url");
            return this;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject()
                    .put("name", name)
                    .put("mime_type", mimeType);

            if (StrUtils.isValid(annotation)) {
                json.put("annotation", annotation);
            }
            // The thumbnail is written only when a non-empty JPEG exists, using the same empty
            // check as getThumbnailJpegAsString.
            if (jpegAsByteArray != null && jpegAsByteArray.length > 0) {
                json.put("thumb", getThumbnailJpegAsString());
            }

            if (shortDocBody != null && shortDocBody.length > 0) {
                // With Base64.DEFAULT, Android's encoder breaks the output into lines with newline
                // characters, so the "body" string can contain line breaks.
                String documentBodyBase64 = Base64.encodeToString(shortDocBody, Base64.DEFAULT);
                json.put("body", documentBodyBase64);
            }

            if (StrUtils.isValid(linkUrl)) {
                json.put("link_url", linkUrl);
            }

            if (StrUtils.isValid(bodyUrl)) {
                json.put("body_url", bodyUrl);
            }

            // Serializing marks the record valid as a side effect, whatever validate would return.
            setValid(true);
            return json;
        }

        public AttachmentRecord setThumbnailBitmap(Bitmap bitmap) {
            ByteArrayOutputStream thumbnail = new ByteArrayOutputStream();
            // The bitmap is scaled proportionally within 150 by 150 through BitmapUtils, with the
            // extra argument 1.5f. A null result clears the thumbnail.
            Bitmap jpegReady = BitmapUtils.proportionallyScaleToLimits(bitmap, 150, 150, 1.5f);
            if (jpegReady == null) {
                jpegAsByteArray = null;
            } else {
                boolean success = jpegReady.compress(Bitmap.CompressFormat.JPEG, ImageSizes.JPEG_QUALITY, thumbnail);
                // If JPEG compression fails, the thumbnail is cleared rather than left holding
                // partial bytes.
                jpegAsByteArray = success ? thumbnail.toByteArray() : null;
            }
            return this;
        }

        public byte[] getThumbnailJpegAsArray() {
            return jpegAsByteArray;
        }

        public String getThumbnailJpegAsString() {
            // Returns null for a missing or empty thumbnail, so callers never receive an encoded
            // empty string.
            return jpegAsByteArray == null || jpegAsByteArray.length == 0 ? null : BinarisingStrings.encodeToBase64(jpegAsByteArray);
        }
    }


    //------------------------------------------------Action-----------------------------------------------
    public static abstract class ActionRecord extends GenericRecordType {

        /**
         * Each subclass returns the constant that it also writes as "type", and
         * ActionRecordFactory matches on that same constant.
         */
        public abstract String getType();
    }


    public static class ResponseActionRecord extends ActionRecord {

        public static final String APPROVAL = "approval";

        /**
         * Filled only by fromJson. No setter is shown, so an instance built directly serializes
         * whatever jsonArrayFromChildren makes of a null array.
         */
        private Response[] responses;


        @Override
        public ActionRecord fromJson(JSONObject json) {
            responses = childrenFromJsonArray(json, "responses", Response.class);
            return this;
        }

        @Override
        protected synchronized Boolean validate() {
            // Always valid, even when it has no responses.
            return true;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            // The type is always the APPROVAL constant, which lets ActionRecordFactory send the
            // JSON back to this class.
            json.put("type", APPROVAL);
            json.put("responses", jsonArrayFromChildren(responses));
            return json;
        }

        @Override public String getType() {
            return APPROVAL;
        }

        //------------------------------------------------Response-----------------------------------------------
        public class Response extends GenericRecordType {

            public String userId;
            public boolean yes;

            @Override
            public GenericRecordType fromJson(JSONObject json) {
                // Reads and writes the key "uid", while the incoming UserResponse in
                // NotificationItems uses "user_id".
                userId = JsonParser.getString(json, "uid");
                yes = JsonParser.getBoolean(json, "yes");
                return this;
            }

            @Override
            public JSONObject toJson() throws JSONException {
                return new JSONObject()
                        .put("uid", userId)
                        .put("yes", yes ? 1 : 0);
            }
        }
    }
    //------------------------------------------------Action Record Factory-----------------------------------------------

    public static class ActionRecordFactory {

        /**
         * The JSON "type" picks the subclass: "approval" gives ResponseActionRecord, "event" gives
         * EventActionRecord, and any other string gives null.
         */
        public ActionRecord fromJson(JSONObject json) {
            String type = JsonParser.getString(json, "type");
            return type.equals(ResponseActionRecord.APPROVAL)
                    ? new ResponseActionRecord().fromJson(json)
                    : type.equals(EventActionRecord.EVENT)
                    ? new EventActionRecord().fromJson(json)
                    : null;
        }
    }

    /**
     * An action describing a calendar-style event. It is valid only when it holds an EventInfo
     * that is itself valid.
     */
    public static class EventActionRecord extends ActionRecord {

        public static final String EVENT = "event";

        public EventInfo eventInfo;

        /**
         * EventInfo is an inner class of this type, so callers must build it through an existing
         * EventActionRecord instance (outer.new EventInfo(...)) before passing it in here.
         */
        public EventActionRecord(EventInfo eventInfo) {
            this.eventInfo = eventInfo;
        }

        public EventActionRecord() {
        }

        @Override
        public ActionRecord fromJson(JSONObject json) {
            eventInfo = new EventInfo().fromJson(JsonParser.getJsonObject(json, "event_info"));
            return this;
        }

        @Override
        protected synchronized Boolean validate() {
            return eventInfo != null && eventInfo.isValid();
        }

        @Override
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("type", getType());
            // jsonOrNull covers the case where no EventInfo was ever set.
            json.put("event_info", jsonOrNull(eventInfo));
            return json;
        }

        @Override public String getType() {
            return EVENT;
        }

        //------------------------------------------------Event Info-----------------------------------------------
        public class EventInfo extends GenericRecordType {

            /**
             * starts and ends are longs here, while the incoming EventInfo in NotificationItems
             * stores doubles and reads its end time from "end" rather than "ends".
             */
            public String subject;
            public long starts;
            public long ends;
            public boolean cancelled;
            public String description;

            public EventInfo() {
            }

            public EventInfo(String subject, long starts, long ends) {
                this.subject = subject;
                this.starts = starts;
                this.ends = ends;
            }

            @Override
            public EventInfo fromJson(JSONObject json) {
                subject = JsonParser.getString(json, "subject");
                starts = JsonParser.getLong(json, "starts");
                ends = JsonParser.getLong(json, "ends");
                cancelled = JsonParser.getBoolean(json, "cancelled");
                description = JsonParser.getString(json, "description");
                return this;
            }

            @Override
            protected synchronized Boolean validate() {
                // Needs a valid subject and a positive start. For example, subject "Standup" with
                // starts 0 is invalid, and that in turn makes the enclosing EventActionRecord
                // invalid.
                return StrUtils.allValid(subject) && starts > 0;
            }

            @Override
            public JSONObject toJson() throws JSONException {
                return new JSONObject()
                        .put("subject", subject)
                        .put("starts", starts)
                        .put("ends", ends)
                        .put("cancelled", cancelled ? 1 : 0)
                        .put("description", description);
            }
        }
    }
}
