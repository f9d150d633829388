/* Stand-in for the VoIP SDK's INotifier, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.notifictaions;

import android.app.PendingIntent;
import android.content.Context;

import java.util.EnumSet;

/**
 * What the SDK tells about messages and missed calls, and how it asks for titles, ids and taps.
 */
public interface INotifier {
	String getTitle(Context context, BaseNotification notification);

	INotificationFactory getNotificationFactory();

	int getNotificationId(String key);

	void blockNotications(Object key, EnumSet<NotificationType> types);

	void unblockNotifications(Object key);

	boolean isBlocked(NotificationType type);

	PendingIntent onCreateMessageIntent(Context context, SCMessageNotification notification);

	void onMessageNotification(Context context, SCMessageNotification notification);

	PendingIntent onCreateMissedCallIntent(Context context, SCMissedCallNotification notification);

	void onMissedCallNotification(Context context, SCMissedCallNotification notification);
}
