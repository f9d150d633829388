/* Stand-in for the VoIP SDK's SCMissedCallNotification, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.notifictaions;

import com.belmevia.sdk.pub.c2callclient.events.SCEventSource;

public class SCMissedCallNotification extends BaseNotification {

	public SCMissedCallNotification(String uid, String displayName, SCEventSource source) {
		super(NotificationType.MissedCall, uid, displayName, source);
	}
}
