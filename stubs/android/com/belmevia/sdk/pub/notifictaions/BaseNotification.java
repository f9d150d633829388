/* Stand-in for the VoIP SDK's BaseNotification, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.notifictaions;

import com.belmevia.sdk.pub.c2callclient.events.SCEventSource;

/**
 * What a notifier is told: the kind, the user it is about, a name to show and where it came from.
 */
public class BaseNotification {

	private final NotificationType type;
	private final String uid;
	private final String displayName;
	private final SCEventSource source;

	protected BaseNotification(NotificationType type, String uid, String displayName, SCEventSource source) {
		this.type = type;
		this.uid = uid;
		this.displayName = displayName;
		this.source = source;
	}

	public NotificationType getType() {
		return type;
	}

	public String getUid() {
		return uid;
	}

	public String getDisplayName() {
		return displayName;
	}

	public SCEventSource getSource() {
		return source;
	}
}
