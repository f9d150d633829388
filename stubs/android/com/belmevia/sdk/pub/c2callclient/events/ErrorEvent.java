/* Stand-in for the VoIP SDK's ErrorEvent, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.c2callclient.events;

public class ErrorEvent extends SCEvent {

	private final String message;

	public ErrorEvent(String message) {
		super(C2CallEventType.Error, SCEventSource.APP);
		this.message = message;
	}
}
