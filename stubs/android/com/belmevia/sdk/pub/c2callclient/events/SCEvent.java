/* Stand-in for the VoIP SDK's SCEvent, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.c2callclient.events;

import com.belmevia.sdk.lib.sip.event.base.core.SipEvent;

public class SCEvent extends SipEvent {
	private final C2CallEventType eventType;

	public SCEvent(C2CallEventType eventType, SCEventSource source) {
		this.eventType = eventType;
	}

	public C2CallEventType getEventType() {
		return eventType;
	}
}
