/*
 * Builds the result Intent that carries a post attachment back from a reply composer, and holds a
 * composer's attachment records with at most one record per slot type.
 */
package com.belrarex.zula.activities.composers;

import android.content.Intent;

import com.belrarex.zula.model.server_interface.types.OutgoingPostContent;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.io.Serializable;
import java.util.EnumMap;

public class ComposersCommon {
    public static final String POST_SOURCE_PATH_EXTRA = "PostSourcePathExtra";
    public static final String POST_DESCRIPTOR_EXTRA = "PostDescriptorExtra";

    /**
     * Each extra is added only when its input passes its check: StrUtils.allValid for the path,
     * and non-null plus isValid for the post. If neither passes, an Intent with no extras is
     * returned.
     */
    Intent attachPostOnAReplyIntent(OutgoingPostContent postToAttach, String sourcePath) {
        Intent intent = new Intent();

        if (StrUtils.allValid(sourcePath)) {
            intent.putExtra(POST_SOURCE_PATH_EXTRA, sourcePath);
        }

        if (postToAttach != null && postToAttach.isValid()) {
            intent.putExtra(POST_DESCRIPTOR_EXTRA, postToAttach);

        }
        return intent;
    }

    /**
     * Serializable so it can be stored or passed along whole. Keyed by an EnumMap, so setting a
     * slot again replaces its previous record, and the store never holds more than two records.
     */
    static class AttachmentStore implements Serializable {
        public enum Type {
            ATTACHMENT,
            LINK
        }

        EnumMap<Type, OutgoingPostContent.AttachmentRecord> map;

        AttachmentStore() {
            map = new EnumMap<Type, OutgoingPostContent.AttachmentRecord>(Type.class);
        }

        void setAttachment(Type slot, OutgoingPostContent.AttachmentRecord record) {
            map.put(slot, record);
        }

        /**
         * Types that are not present are ignored, and calling it with no arguments changes
         * nothing.
         */
        public void removeAttachment(Type... types) {
            for (Type type : types) {
                map.remove(type);
            }
        }

        /**
         * EnumMap iterates in enum declaration order, so an ATTACHMENT record always comes before
         * a LINK record. An empty store yields a zero-length array.
         */
        OutgoingPostContent.AttachmentRecord[] allRecords() {
            return map.values().toArray(new OutgoingPostContent.AttachmentRecord[map.values().size()]);
        }

        public boolean hasAttachment(Type slot) {
            return map.containsKey(slot);
        }

        public OutgoingPostContent.AttachmentRecord get(Type type) {
            return map.get(type);
        }
    }

}
