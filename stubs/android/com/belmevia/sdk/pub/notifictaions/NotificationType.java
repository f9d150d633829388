/* Stand-in for the VoIP SDK's NotificationType, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.notifictaions;

/**
 * The kinds of notification the stand-in notification classes carry.
 */
public enum NotificationType {
	Message,
	MissedCall;

	/**
	 * The key under which the notifier files notifications of this kind.
	 */
	public String getNotificationId() {
		return name();
	}
}
