/*
 * Builds the string keys that DataKeeper uses for memory entries, disk files and notification
 * subscriptions, and holds the log tag for its messages.
 */
package com.belrarex.zula.model.data_keeper;

public class DataKeeperTags {

    public static final String ZULA_DATA_KEEPER_TAG = "ZulaDataKeeper";
    public static final String GROUP_LIST = "GroupList";
    public static final String USER_DETAILS = "UserDetails";
    private static final String NOTIFICATIONS = "Notifications";
    private static final String GROUP_DETAILS = "groupDetails";
    public static final String SESSION_TOKEN = "SessionToken";


    /**
     * Null parts become empty, so (null, "x") gives "Notifications::x"; each since/next pair gets
     * its own cache entry.
     */
    public static String getNotificationsRefreshTag(String since, String next) {
        since = since != null ? since : "";
        next = next != null ? next : "";
        return NOTIFICATIONS + ":" + since + ":" + next;
    }

    /**
     * For "42" this gives "groupDetails:42"; a null groupId gives "groupDetails:null".
     */
    public static String getGroupDetailsRefreshTag(String groupId) {
        return GROUP_DETAILS + ":" + groupId;
    }
}
