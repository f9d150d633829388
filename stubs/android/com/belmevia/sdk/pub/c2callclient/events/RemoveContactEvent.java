/* Stand-in for the VoIP SDK's RemoveContactEvent, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.c2callclient.events;

public class RemoveContactEvent extends SCEvent {

	public RemoveContactEvent(String name, boolean isContact) {
		super(C2CallEventType.RemoveContact, SCEventSource.APP);
	}
}
