/* Stand-in for the VoIP SDK's InviteEvent, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.c2callclient.events;

import com.belmevia.sdk.pub.common.SCInvitation;

public class InviteEvent extends SCEvent {

	public InviteEvent(String serverResult, SCInvitation invitation, SCEventSource source) {
		super(C2CallEventType.Invite, source);
	}
}
