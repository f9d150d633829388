/*
 * Keeps a static singleton holding the latest parsed notification list, which is fetched with a
 * paging cursor taken from the list it already holds. On a successful server response, the
 * listener parses the JSON into NotificationItems and sorts its posts newest first. Ties on
 * timestamp are broken by whether the signed-in user's id appears among a post's mentions. The
 * comparator reads that id from preferences through the application context captured when the
 * singleton is built.
 */
package com.belrarex.zula.activities.notifications;

import android.content.Context;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.model.data_keeper.DataKeeper;
import com.belrarex.zula.model.fetcher_methods.FetchNotificationsMethod;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.model.server_interface.types.MentionRecord;
import com.belrarex.zula.model.server_interface.types.NotificationItems;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

public class NotificationDataModel
{
	private static NotificationDataModel self = null;

	/**
	 * Null until the first successful refresh; populateNotifications reads its next cursor to
	 * continue paging.
	 */
	NotificationItems notifications;
	private static final int MAX_RESULTS = 200;

	/**
	 * Only the context passed on the first call is used; later callers' contexts are ignored.
	 */
	public static NotificationDataModel getInstance(Context context) {
		if (self == null) {
			self = new NotificationDataModel(context);
		}
		return self;
	}

	private final Context context;

	private NotificationDataModel(Context context) {
		// The static instance keeps the application context rather than the caller's.
		this.context = context.getApplicationContext();
	}

	public void populateNotifications(Context context, boolean fetchFromStart) {
		// The cursor is null when no list is held yet or fetchFromStart is true, so the fetch
		// starts at the newest page; otherwise it continues from the held list's next value.
		final String next = (notifications != null && !fetchFromStart) ? notifications.getNext() : null;
		FetchNotificationsMethod fetchMethod = new FetchNotificationsMethod(context, null, next, MAX_RESULTS);
		postRefresh(fetchMethod, new OnRefreshNotificationListener());
	}

	private void postRefresh(FetchNotificationsMethod fetchNotificationsMethod, OnRefreshNotificationListener onRefreshNotificationListener) {
	}

	public void postRefresh() {
	}

	public NotificationItems getNotifications() {
		return notifications;
	}

	private class OnRefreshNotificationListener implements DataKeeper.OnRefreshDoneListener
	{
		@Override
		public void onDone(JSONObject json)
		{
			TransportResult transportResult = new TransportResult(json);
			if (transportResult.isSuccess()) {
				// Each successful response replaces the held list instead of appending to it.
				notifications = new NotificationItems().fromJson(json);
				ArrayList<NotificationItems.PostItem> posts = notifications.getPosts();
				Collections.sort(posts, new NotificationComparator());
			}
		}
	}

	private class NotificationComparator implements Comparator<NotificationItems.PostItem>
	{
		@Override
		public int compare(NotificationItems.PostItem lhs, NotificationItems.PostItem rhs)
		{
			// -1 - less than, 1 - greater than, 0 - equal, all inverted for descending
			int result = -1;
			if (lhs.timestamp > rhs.timestamp) {
				result = -1;
			}
			else if (lhs.timestamp < rhs.timestamp) {
				result = 1;
			}
			else {
				// On equal timestamps, a post that mentions the user compares as greater, so it
				// sorts after one that does not: with both at 100 and only lhs mentioning the
				// user, the result is 1.
				boolean lhsContains = userIdContainedIn(lhs);
				boolean rhsContains = userIdContainedIn(rhs);
				if (lhsContains && !rhsContains) result = 1;
				else if (rhsContains && !lhsContains) result = -1;
				else result = 0;
			}

			return result;
		}

		private boolean userIdContainedIn(NotificationItems.PostItem item) {
			boolean result = false;
			// The preference is read on every call, which means twice per tied comparison; an id
			// that StrUtils.allValid rejects means no post counts as mentioning the user.
			String myUserId = Preferences.getStringPref(context, "userId", "");
			if (StrUtils.allValid(myUserId)) {
				for (MentionRecord mention : item.mentions) {
					if (mention.userId.equals(myUserId)) {
						result = true;
						break;
					}
				}
			}
			return result;
		}
	}
}
