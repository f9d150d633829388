/*
 * An OpenInvites event that carries a collection of open invites.
 */
package com.belmevia.sdk.pub.c2callclient.events;

import com.belmevia.sdk.lib.common.InviteItem;

import java.util.Collection;

public class OpenInvitesUpdateEvent extends SCEvent {
	/**
	 * Package-visible and stored as given, so the caller's collection is shared.
	 */
	Collection<InviteItem> _openInvites;
	
	public OpenInvitesUpdateEvent(Collection<InviteItem> openInvites, SCEventSource source) {
		super(C2CallEventType.OpenInvites, source);
		_openInvites = openInvites;
	}

	public Collection<InviteItem> getOpenInvites() {
		return _openInvites;
	}
}
