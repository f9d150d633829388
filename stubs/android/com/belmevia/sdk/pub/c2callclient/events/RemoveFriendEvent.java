/* Stand-in for the VoIP SDK's RemoveFriendEvent, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.c2callclient.events;

public class RemoveFriendEvent extends SCEvent {

	public RemoveFriendEvent(String name, boolean buddy) {
		super(C2CallEventType.RemoveFriend, SCEventSource.APP);
	}
}
