/* Stand-in for the VoIP SDK's SCSipEvent, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.c2callclient.events;

public class SCSipEvent extends SCEvent {
	private final String eventName;
	private final String message;

	public SCSipEvent(String eventName, String message) {
		super(C2CallEventType.SipEvent, SCEventSource.SIP);
		this.eventName = eventName;
		this.message = message;
	}

	public String getEventName() {
		return eventName;
	}

	public String getMessage() {
		return message;
	}
}
