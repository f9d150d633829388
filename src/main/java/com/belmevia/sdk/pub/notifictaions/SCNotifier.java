/*
 * Posts Android status-bar notifications for incoming messages and missed calls and keeps the
 * bookkeeping they need. String keys, a sender uid or a type's id string, map to integer
 * notification ids. A key gets a new id from the static IdGenerator on first use and reuses it
 * afterwards, so a later notification with the same key replaces the earlier one. Callers can
 * register sets of NotificationType under any key object; isBlocked answers true while any
 * registered set contains the type. The intent and title hooks are meant to be overridden.
 */
package com.belmevia.sdk.pub.notifictaions;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Vibrator;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.R;
import com.belmevia.sdk.lib.common.IdGenerator;
import com.belmevia.sdk.lib.util.NetworkUtil.PrefUtils;
import com.belmevia.sdk.pub.common.SCPushMessage;
import com.belmevia.sdk.pub.core.AppStatus;
import com.belmevia.sdk.pub.db.data.SCBoardEventData;
import com.belmevia.sdk.pub.db.data.SCFriendData;
import com.belmevia.sdk.pub.db.datamanager.SCFriendManager;
import com.belmevia.sdk.pub.services.c2callservice.C2CallService;
import com.belmevia.sdk.pub.services.notifier.MissedMessageNotification;
import com.belmevia.sdk.pub.storage.Cache;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class SCNotifier implements INotifier {
    public SCNotifier() {
        _notificationFactory = new SCNotificationFactory();
    }

    private static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    }

    private static Vibrator getVibrator(Context context) {
        return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public String getTitle(Context context, BaseNotification notification) {
        // Returns the app name for every notification; subclasses can override it per
        // notification.
        return context.getString(R.string.sc_app_name);
    }

    @Override
    public INotificationFactory getNotificationFactory() {
        return _notificationFactory;
    }

    /**
     * Example: the first call for uid "a" draws the next id from the shared generator and caches
     * it; each later call for "a" returns that cached id. HashMap accepts a null key, so every
     * null uid shares one id.
     */
    @Override
    public int getNotificationId(String uid) {
        Integer id = this._notificationIdMap.get(uid);
        if (id == null) {
            id = __idGenerator.nextId();
            this._notificationIdMap.put(uid, id);
        }
        return id;
    }

    @Override
    public synchronized void blockNotications(Object key, EnumSet<NotificationType> set) {
        this._blockMap.put(key, set);
    }

    @Override
    public synchronized void unblockNotifications(Object key) {
        this._blockMap.remove(key);
    }

    @Override
    public synchronized boolean isBlocked(NotificationType type) {
        // Blocked if any registered set contains the type, whichever key registered it.
        for (EnumSet<?> set : this._blockMap.values()) {
            if (set.contains(type))
                return true;
        }
        return false;
    }

    @Override
    public PendingIntent onCreateMessageIntent(Context context, SCMessageNotification notification) {
        // Hook for subclasses. Returning null here leaves the notification with no content intent.
        return null;
    }

    @Override
    public void onMessageNotification(Context context, SCMessageNotification notification) {
        Ln.d("fc_tmp", "DefaultNotifier.onMessageNotification()");

        String sender = null;

        // A null uid or a uid with no stored friend falls back to the localized "unknown" label.
        if (notification.getUid() != null) {
            SCFriendData friendData = SCFriendManager.load(notification.getUid());
            if (friendData != null)
                sender = friendData.getDisplayName();
            else
                sender = context.getResources().getString(R.string.sc_std_label_unknown);
        } else {
            sender = context.getResources().getString(R.string.sc_std_label_unknown);
        }

        Ln.d("fc_tmp", "DefaultNotifier.onMessageNotification() - sender: %s", sender);

        PendingIntent pi = onCreateMessageIntent(context, notification);
        CharSequence messageText = notification.getDisplayMessage();
        // The content line reads "sender: message", while the ticker shows the message alone.
        CharSequence contentText = sender + ": " + messageText;

        Notification.Builder builder = new Notification.Builder(context);
        Notification n = builder
                .setContentTitle(getTitle(context, notification))
                .setContentText(contentText)
                .setTicker(messageText)
                .setSmallIcon(R.drawable.sc_notification_icon_message)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pi)
                .getNotification();

        // Sound, flags and LED are set on the built Notification object, and flags are ORed in to
        // keep those already set.
        setSound(context, n);
        n.flags |= getMessageNotificationFlags();
        setMessageNotificationLed(n);
        // Keyed by sender uid, so one notification slot exists per sender and each new message
        // replaces that sender's previous one.
        int id = getNotificationId(notification.getUid());
        getNotificationManager(context).notify(id, n);
    }

    @Override
    public PendingIntent onCreateMissedCallIntent(Context context, SCMissedCallNotification notification) {
        return null;
    }

    @Override
    public void onMissedCallNotification(Context context, SCMissedCallNotification notification) {
        PendingIntent pi = onCreateMissedCallIntent(context, notification);
        // The ticker text is always formatted for a count of one.
        String tickerText = buildMissCallNotificationString(context, 1);

        Notification.Builder builder = new Notification.Builder(context);

        Notification n = builder
                .setTicker(tickerText)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pi)
                .setContentTitle(getTitle(context, notification))
                .setSmallIcon(R.drawable.sc_notification_icon_missedcall)
                .setContentText(notification.getDisplayName() + ": " + tickerText)
                .getNotification();

        n.flags |= getMessageNotificationFlags();
        setMessageNotificationLed(n);
        // Keyed by the notification type's id string, so all missed calls share one slot and each
        // replaces the previous one.
        int notificationId = getNotificationId(notification.getType().getNotificationId());
        getNotificationManager(context).notify(notificationId, n);
    }

    public void callNotification(Context ctx, String strContactId, String strFriendId) {
        C2CallService.instance();
    }

    public void missedCallNotification(Context context, int numMissedCalls, boolean override) {
    }

    public void newFriends(Context context, int num) {
    }

    /**
     * The count is passed as the format argument of the localized string resource.
     */
    private String buildMissCallNotificationString(Context context, int num) {
        return context.getResources().getString(R.string.sc_notification_missed_call, new Object[]{
                Integer.valueOf(num)});
    }

    private String buildNewFriendsNotificationString(Context context, int num) {
        return context.getResources().getString(R.string.sc_notification_new_friends, new Object[]{
                Integer.valueOf(num)});
    }

    public synchronized void appNotification(Context context, AppStatus status) {
        appNotification(context, status, false);
    }

    public synchronized void appNotification(Context context, AppStatus status, boolean removeAll) {
    }

    public synchronized void messageNotification(Context context, MissedMessageNotification notification, boolean vibrate) {
    }

    public void messageNotification(Context context, SCBoardEventData boardEventData) {
    }


    public synchronized void pushAlertNotification(Context context, SCPushMessage pushMessage) {
    }

    public Notification progressNotification(Context context, String description) {
        return null;
    }


    /**
     * Uses the same key-to-id map, so a key used here shares a slot with any message notification
     * posted under the same key.
     */
    public void sendNotification(Context context, Notification n, String notificationId) {
        int id = getNotificationId(notificationId);
        getNotificationManager(context).notify(id, n);
    }

    /**
     * Returns false without calling the manager when the key has never been given an id.
     */
    private boolean cancelNotification(Context context, String notificationId) {
        Integer id = this._notificationIdMap.get(notificationId);
        if (id == null)
            return false;
        getNotificationManager(context).cancel(id);
        return true;
    }

    private void setMessageNotificationLed(Notification n) {
        // Sets the LED colour and a blink cycle of 300 ms on and 1000 ms off; it takes effect with
        // FLAG_SHOW_LIGHTS from getMessageNotificationFlags.
        n.ledARGB = -16711936;
        n.ledOnMS = 300;
        n.ledOffMS = 1000;
    }

    private void setSound(Context context, Notification n) {
        try {
            // A stored ringtone URI string replaces the default sound. A missing value, or any
            // exception while reading or parsing it, falls back to DEFAULT_SOUND.
            String strSound = PrefUtils.getString(context, R.string.key_ringtoneMessage, null);

            if (strSound != null) {
                n.sound = Uri.parse(strSound);
            } else {
                n.defaults |= Notification.DEFAULT_SOUND;
            }
        } catch (Exception e) {
            e.printStackTrace();
            n.defaults |= Notification.DEFAULT_SOUND;
        }
    }

    private int getMessageNotificationFlags() {
        // Lights enables the LED settings, and auto-cancel removes the notification when the user
        // taps it.
        return Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
    }

    public void clearNotifications(Context context) {
        // Cancels every notification of the app. The id map is kept, so keys keep their ids
        // afterwards.
        getNotificationManager(context).cancelAll();
    }

    private final INotificationFactory _notificationFactory;
    /**
     * Per-instance map from string key to the id given to it by getNotificationId.
     */
    private final Map<String, Integer> _notificationIdMap = new HashMap();
    private final Cache<String, String> _recentMessageCache = new Cache(20);
    private final long _lastMessageNotification = 0L;
    /**
     * Maps each caller's key to the notification types it has blocked.
     */
    private final Map<Object, EnumSet<NotificationType>> _blockMap = new HashMap();
    /**
     * Static, so it is shared by every SCNotifier instance, while each instance keeps its own
     * key-to-id map.
     */
    private static IdGenerator __idGenerator = new IdGenerator();
}
