/* Stand-in for the VoIP SDK's Notifier, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.services.notifier;

import android.content.Context;

import com.belmevia.sdk.pub.core.AppStatus;

/**
 * The SDK's status-bar notifier: nothing is posted here.
 */
public final class Notifier {
	private static final Notifier instance = new Notifier();

	public static Notifier instance() {
		return instance;
	}

	public void appNotification(Context context, AppStatus status) {
	}

	public void cancelCallNotification(Context context) {
	}

	public void newFriends(Context context, int count) {
	}
}
