/*
 * A HandleInvite event that asks for an invite to be confirmed or rejected; the action and the
 * invite stay mutable after construction.
 */
package com.belmevia.sdk.pub.c2callclient.events;

import com.belmevia.sdk.lib.common.InviteItem;

public class HandleInviteEvent extends SCEvent {
	public enum ActionType {Confirm, Reject};
	private ActionType _action;
	private InviteItem _invite;

	public HandleInviteEvent(ActionType action, InviteItem invite, SCEventSource source) {
		super(C2CallEventType.HandleInvite, source);
		_action = action;
		_invite = invite;
	}
	
	public InviteItem getInvite() {
		return _invite;
	}

	/**
	 * Replaces the same field that getInvite returns.
	 */
	public void setOpenInvite(InviteItem invite) {
		_invite = invite;
	}

	public ActionType getAction() {
		return _action;
	}

	public void setAction(ActionType action) {
		this._action = action;
	}
}
