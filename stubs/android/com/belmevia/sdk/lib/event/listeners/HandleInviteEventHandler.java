/* Stand-in for the VoIP SDK's HandleInviteEventHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.event.listeners;

public class HandleInviteEventHandler extends BaseEventListener {

	public HandleInviteEventHandler(SdkEventListener parent) {
		super(parent);
	}
}
