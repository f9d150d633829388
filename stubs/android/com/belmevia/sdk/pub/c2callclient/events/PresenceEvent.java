/* Stand-in for the VoIP SDK's PresenceEvent, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.c2callclient.events;

import com.belmevia.sdk.pub.common.SCOnlineStatus;

import java.util.Map;

public class PresenceEvent extends SCEvent {

	public PresenceEvent(Map<String, SCOnlineStatus> statuses) {
		super(C2CallEventType.Presence, SCEventSource.SIP);
	}
}
