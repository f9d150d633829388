/*
 * Converts a paged reply of posts between JSON and Java objects. NotificationItems holds the list
 * of posts and the paging cursor, and each PostItem parses its own fields and its nested content,
 * mention, attachment and action records. Parsing runs top-down: fromJson on the container builds
 * one PostItem per object in the "posts" array, and each PostItem builds its children the same
 * way. toJson walks the same tree and rebuilds an object with the same keys that fromJson reads.
 * PostItem and its nested types are inner (non-static) classes, so each instance is tied to the
 * enclosing object that created it.
 */
package com.belrarex.zula.model.server_interface.types;

import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Container of a reply to the 'posts' command: a list of posts and a cursor for the next page.
 */
public class NotificationItems extends GenericRecordType {

    /**
     * Replaced with a fresh list on every fromJson call. getPosts hands out this same list, so a
     * caller that changes it also changes what toJson writes.
     */
    public ArrayList<PostItem> posts = new ArrayList<>();
    public String next = null;

    public NotificationItems() {
    }

    public ArrayList<PostItem> getPosts() {
        return posts;
    }

    public String getNext() {
        return next;
    }

    public PostItem getItem(int index) {
        // Uses plain ArrayList indexing, so an index outside 0..size()-1 throws
        // IndexOutOfBoundsException.
        return posts.get(index);
    }

    @Override
    public NotificationItems fromJson(JSONObject json) {
        // Resetting first means calling fromJson twice on one instance gives only the second
        // reply's posts, not both sets added together.
        posts = new ArrayList<>();
        // A null json or a missing or non-array "posts" key leaves the list empty, with no
        // exception.
        JSONArray postsArr = json == null ? null : json.optJSONArray("posts");
        if (postsArr != null) {
            for (int i = 0; i < postsArr.length(); i++) {
                JSONObject post = postsArr.optJSONObject(i);
                // Entries that are not JSON objects are skipped. Posts that setValid marks
                // invalid, for example ones with no post_id, are still added, so callers must
                // check validity themselves.
                if (post != null) posts.add(new PostItem().fromJson(post));
            }
        }
        next = JsonParser.getString(json, "next");
        return this;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONArray postsArr = new JSONArray();
        for (PostItem post : posts) {
            postsArr.put(post.toJson());
        }
        // org.json drops a key whose value is put as null, so when next is null the written object
        // has no "next" key at all.
        return new JSONObject()
                .put("posts", postsArr)
                .put("next", next);
    }


    /**
     * A single post. Each field is read from the snake_case key of the same name, except
     * contentItems, which is read from "content".
     */
    public class PostItem extends GenericRecordType {

        public String post_id;
        public String thread_id;
        public String thread_name;
        public String from_id;
        public String from_name;
        public String photo_url;
        public double photo_timestamp;
        public boolean incoming;
        public boolean read;
        public double timestamp;
        public boolean newest;
        public ContentItem[] contentItems;
        public boolean attention;
        public MentionRecord[] mentions;
        public AttachmentItem[] attachments;
        public ActionItem action;

        @Override
        public PostItem fromJson(JSONObject json) {
            post_id = JsonParser.getString(json, "post_id");
            thread_id = JsonParser.getString(json, "thread_id");
            thread_name = JsonParser.getString(json, "thread_name");
            from_id = JsonParser.getString(json, "from_id");
            from_name = JsonParser.getString(json, "from_name");
            photo_url = JsonParser.getString(json, "photo_url");
            photo_timestamp = JsonParser.getDouble(json, "photo_timestamp");
            incoming = JsonParser.getBoolean(json, "incoming");
            read = JsonParser.getBoolean(json, "read");
            timestamp = JsonParser.getDouble(json, "timestamp");
            newest = JsonParser.getBoolean(json, "newest");
            // The three array fields are filled through the shared childrenFromJsonArray helper
            // with the child class given. toJson sends them back out through jsonArrayFromChildren
            // under the same keys.
            contentItems = childrenFromJsonArray(json, "content", ContentItem.class);
            attention = JsonParser.getBoolean(json, "attention");
            mentions = childrenFromJsonArray(json, "mentions", MentionRecord.class);
            attachments = childrenFromJsonArray(json, "attachments", AttachmentItem.class);
            // fromJson always assigns a new ActionItem, even when "action" is absent. This keeps
            // action non-null after parsing, which toJson relies on when it calls action.toJson().
            action = new ActionItem().fromJson(JsonParser.getJsonObject(json, "action"));
            // A post counts as valid only when post_id passes StrUtils.allValid. None of the other
            // fields affect validity.
            setValid(StrUtils.allValid(post_id));
            return this;
        }

        @Override
        public JSONObject toJson() throws JSONException {
            // Call this only after fromJson has run, because action is assigned only there and is
            // dereferenced without a null check.
            return new JSONObject()
                    .put("post_id", post_id)
                    .put("thread_id", thread_id)
                    .put("thread_name", thread_name)
                    .put("from_id", from_id)
                    .put("from_name", from_name)
                    .put("photo_url", photo_url)
                    .put("photo_timestamp", photo_timestamp)
                    .put("incoming", incoming)
                    .put("read", read)
                    .put("timestamp", timestamp)
                    .put("newest", newest)
                    .put("content", jsonArrayFromChildren(contentItems))
                    .put("attention", attention)
                    .put("mentions", jsonArrayFromChildren(mentions))
                    .put("attachments", jsonArrayFromChildren(attachments))
                    .put("action", action.toJson());
        }


        /**
         * One piece of a post's body. It is valid only when both type and text pass
         * StrUtils.allValid.
         */
        public class ContentItem extends GenericRecordType {

            public String type;
            public String text;

            @Override
            public ContentItem fromJson(JSONObject json) {
                type = JsonParser.getString(json, "type");
                text = JsonParser.getString(json, "text");
                setValid(StrUtils.allValid(type, text));
                return this;
            }

            @Override
            public JSONObject toJson() throws JSONException {
                return new JSONObject()
                        .put("type", type)
                        .put("text", text);
            }
        }


        /**
         * Always marked valid, whichever of its four string fields are present.
         */
        public class AttachmentItem extends GenericRecordType {

            public String annotation;
            public String mime_type;
            public String thumb;
            public String link_url;

            @Override
            public AttachmentItem fromJson(JSONObject json) {
                annotation = JsonParser.getString(json, "annotation");
                mime_type = JsonParser.getString(json, "mime_type");
                thumb = JsonParser.getString(json, "thumb");
                link_url = JsonParser.getString(json, "link_url");
                setValid(true);
                return this;
            }

            @Override
            public JSONObject toJson() throws JSONException {
                return new JSONObject()
                        .put("annotation", annotation)
                        .put("mime_type", mime_type)
                        .put("thumb", thumb)
                        .put("link_url", link_url);
            }
        }


        /**
         * The action attached to a post: a type string, event details and a list of user
         * responses. Validity depends only on type.
         */
        public class ActionItem extends GenericRecordType {

            public String type;
            public EventInfo eventInfo;
            public ArrayList<UserResponse> userResponses;

            @Override
            public ActionItem fromJson(JSONObject json) {
                type = JsonParser.getString(json, "type");
                // Like PostItem.action, eventInfo is always built, even from an absent
                // "event_info", so toJson can call eventInfo.toJson() directly.
                eventInfo = new EventInfo().fromJson(JsonParser.getJsonObject(json, "event_info"));
                userResponses = new ArrayList<>();
                JSONArray responsesArr = json == null ? null : json.optJSONArray("responses");
                if (responsesArr != null) {
                    for (int i = 0; i < responsesArr.length(); i++) {
                        // Unlike the posts loop, entries here are not filtered. Each index of
                        // "responses" adds exactly one UserResponse, so a three-element array
                        // always gives three entries.
                        userResponses.add(new UserResponse().fromJson(responsesArr.optJSONObject(i)));
                    }
                }
                setValid(StrUtils.isValid(type));
                return this;
            }

            @Override
            public JSONObject toJson() throws JSONException {
                JSONArray jsonArr = new JSONArray();
                for (UserResponse userResponse : userResponses) {
                    jsonArr.put(userResponse.toJson());
                }
                return new JSONObject()
                        .put("type", type)
                        .put("event_info", eventInfo.toJson())
                        .put("responses", jsonArr);
            }

            /**
             * The end time is read from and written to the key "end", not "ends", so parsing and
             * serializing agree with each other.
             */
            public class EventInfo extends GenericRecordType {

                public double starts;
                public double ends;
                public String subject;
                public String description;

                @Override
                public EventInfo fromJson(JSONObject json) {
                    starts = JsonParser.getDouble(json, "starts");
                    ends = JsonParser.getDouble(json, "end");
                    subject = JsonParser.getString(json, "subject");
                    description = JsonParser.getString(json, "description");
                    // Marked valid whatever values were found, so an empty event still counts as
                    // valid.
                    setValid(true);
                    return this;
                }

                @Override
                public JSONObject toJson() throws JSONException {
                    return new JSONObject()
                            .put("starts", starts)
                            .put("end", ends)
                            .put("subject", subject)
                            .put("description", description);
                }

            }


            /**
             * One user's reply to an action. It is valid only when "user_id" passes
             * StrUtils.isValid.
             */
            public class UserResponse extends GenericRecordType {

                public String userId;
                public boolean yes;

                @Override
                public UserResponse fromJson(JSONObject json) {
                    userId = JsonParser.getString(json, "user_id");
                    yes = JsonParser.getBoolean(json, "yes");
                    setValid(StrUtils.isValid(userId));
                    return this;
                }

                @Override
                public JSONObject toJson() throws JSONException {
                    return new JSONObject()
                            .put("user_id", userId)
                            .put("yes", yes);
                }
            }
        }
    }
}
