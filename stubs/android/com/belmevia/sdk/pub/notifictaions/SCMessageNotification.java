/* Stand-in for the VoIP SDK's SCMessageNotification, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.notifictaions;

import com.belmevia.sdk.pub.c2callclient.events.SCEventSource;

public class SCMessageNotification extends BaseNotification {

	private final CharSequence displayMessage;

	public SCMessageNotification(String uid, String displayName, CharSequence displayMessage, SCEventSource source) {
		super(NotificationType.Message, uid, displayName, source);
		this.displayMessage = displayMessage;
	}

	public CharSequence getDisplayMessage() {
		return displayMessage;
	}
}
