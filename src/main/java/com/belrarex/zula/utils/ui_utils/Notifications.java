/*
 * Keeps one shared notification for incoming messages. Each post records the stream's latest
 * message, rebuilds the notification and shows it under a fixed id, replacing the previous one.
 * With one stream pending, a tap opens that stream's screen. With several, the notification shows
 * a count and an inbox list with the newest first, and a tap opens LaunchFromNotifications.
 * Dismissing it sends DISMISS_NOTIFICATION_ACTION, and onReceive clears the stored messages and
 * count so the next post starts fresh.
 */
package com.belrarex.zula.utils.ui_utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.belrarex.zula.R;
import com.belrarex.zula.activities.LaunchFromNotifications;
import com.belrarex.zula.activities.streams.ChatOneOnOneActivity;
import com.belrarex.zula.activities.streams.StreamActivity;
import com.belrarex.zula.constants.Definitions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class Notifications extends BroadcastReceiver {
    /**
     * The delete intent and dismissNotifications both use this action; onReceive treats any
     * broadcast it gets as a reset.
     */
    public static final String DISMISS_NOTIFICATION_ACTION = "com.belrarex.zula.notifications.DISMISS_NOTIFICATION";
    public static final int DISMISS_REQUEST_CODE = 10;
    public static final int MAX_MESSAGES_IN_BIG_VIEW = 5;

    public enum MessageType {
        NONE,
        WALL_POST,
        USER_CHAT,
        GROUP_ADMIN_MESSAGE,
        USER_ADMIN_MESSAGE
    }

    /**
     * Latest message from one stream; the timestamp is taken at creation and orders the inbox
     * lines.
     */
    private class NotificationDescriptor implements Serializable {
        public String title;
        public String tickerText;
        public String body;
        public MessageType type;
        public String streamId;
        public String message;
        public long timestamp;

        private NotificationDescriptor(String streamId, MessageType type, String title, String tickerText, String message, String body) {
            this.title = title;
            this.tickerText = tickerText;
            this.body = body;
            this.type = type;
            this.streamId = streamId;
            this.message = message;
            this.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * Keyed by streamId, so a new post from a stream replaces that stream's earlier entry.
     */
    private HashMap<String, NotificationDescriptor> notificationMap = new HashMap<>();
    /**
     * Counts every post since the last clear, including repeats from one stream: posts from A, B,
     * A leave two map entries but a count of 3.
     */
    private int messageCount = 0;
    private static Notifications instance = new Notifications();
    public static Notifications getInstance() {
        return instance;
    }

    public Notifications postNotification(Context context, String streamId, MessageType type, String tickerText, String title, String message, String body) {
        notificationMap.put(streamId, new NotificationDescriptor(streamId, type, title, tickerText, message, body));
        boolean aggregate = notificationMap.size() > 1;

        ++messageCount;
        Intent notifyIntent;
        // A single pending wall post or chat opens its own screen with the stream id; every other
        // type, and any aggregate, opens LaunchFromNotifications.
        if (type == MessageType.WALL_POST && !aggregate) {
            notifyIntent = new Intent(context, StreamActivity.class);
            notifyIntent.putExtra("GroupIdExtra", streamId);
        } else if (type == MessageType.USER_CHAT && !aggregate) {
            notifyIntent = new Intent(context, ChatOneOnOneActivity.class);
            notifyIntent.putExtra("UserIdExtra", streamId);
        } else {
            notifyIntent = new Intent(context, LaunchFromNotifications.class);
        }

        ArrayList<String> mailboxStyleLines = new ArrayList<>();
        if (aggregate) {
            // In the A, B, A example the title is newMessagesFormat filled with 3, and there are
            // two lines, with A's first since it is newer.
            title = String.format(context.getString(R.string.newMessagesFormat), messageCount);
            ArrayList<NotificationDescriptor> notificationsAsList = new ArrayList<>();
            notificationsAsList.addAll(notificationMap.values());
            Collections.sort(notificationsAsList, new Comparator<NotificationDescriptor>() {
                @Override
                public int compare(NotificationDescriptor lhs, NotificationDescriptor rhs) {
                    return (lhs.timestamp > rhs.timestamp) ? -1 : (lhs.timestamp < rhs.timestamp) ? 1 : 0;
                }
            });
            for (NotificationDescriptor notificationDescriptor : notificationsAsList) {
                mailboxStyleLines.add(notificationDescriptor.title + ": " + notificationDescriptor.message);
            }
        } else {
            // With one pending stream there is a single line, so buildNotification keeps the
            // caller's title and uses no inbox style.
            mailboxStyleLines.add(message);
        }

        Intent onDismissIntent = buildDismissIntent();

        buildNotification(context, tickerText, title, mailboxStyleLines, notifyIntent, onDismissIntent);

        return this;
    }

    public static Intent buildDismissIntent() {
        return new Intent(DISMISS_NOTIFICATION_ACTION);
    }

    public static void dismissNotifications(Context context) {
        context.sendBroadcast(buildDismissIntent());
    }

    private void buildNotification(Context context, String tickerText, String title, ArrayList<String> bodyLines, Intent notifyIntent, Intent onDismissIntent) {
        notifyIntent.putExtra("notifType", "Goto NotificationsActivity");
        notifyIntent.putExtra("notifData", "?");
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target activity, clearing
        // activities above it, instead of stacking a new one.
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT, a pending intent matching an earlier one is
        // reused with its extras replaced, so a tap carries the latest stream id.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent onDismissPendingIntent = PendingIntent.getBroadcast(context, DISMISS_REQUEST_CODE, onDismissIntent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

        notificationBuilder
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(contentIntent)
                .setDeleteIntent(onDismissPendingIntent)
                .setTicker(tickerText)
                .setAutoCancel(true);

        // Only aggregates have more than one line, and the inbox shows at most five: with seven
        // streams, five lines are added and the summary reports the remaining 2.
        if (bodyLines.size() > 1) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle(title);
            int remainingStringsCount = bodyLines.size();
            for (int i = 0; i < Math.min(bodyLines.size(), MAX_MESSAGES_IN_BIG_VIEW); ++i) {
                inboxStyle.addLine(bodyLines.get(i));
                --remainingStringsCount;
            }
            if (remainingStringsCount > 0) {
                inboxStyle.setSummaryText(String.format(context.getString(R.string.summaryNotificationFormat), remainingStringsCount));
            }
            notificationBuilder.setStyle(inboxStyle);

        }

        // The collapsed view shows the first line, which in an aggregate is the newest message.
        notificationBuilder
                .setContentText(bodyLines.get(0))
                .setContentTitle(title);

        Notification notification = notificationBuilder.build();
        setNotificationLed(context, notification);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each post replace the one displayed notification instead of adding
        // another.
        notificationManager.notify(0, notification);
    }

    // Set this notification device led options
    private static void setNotificationLed(Context context, Notification notification) {
        // When the feature flag is on, the LED blinks in solid_purple, 100 ms on and 2000 ms off.
        if (Definitions.features.enableNotificationLed) {
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = context.getResources().getColor(R.color.solid_purple);
            notification.ledOffMS = 2000;
            notification.ledOnMS = 100;
        }
    }

    // Handle notifications dismiss calls
    // Is used to clear notifications storage
    @Override
    public void onReceive(Context context, Intent intent) {
        // Resets the shared singleton rather than this object, so the state clears whichever
        // instance receives the broadcast.
        getInstance().clear();
    }

    private void clear() {
        this.notificationMap.clear();
        this.messageCount = 0;
    }
}
