/* Stand-in for the VoIP SDK's InviteEventHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.event.listeners;

public class InviteEventHandler extends BaseEventListener {

	public InviteEventHandler(SdkEventListener parent) {
		super(parent);
	}
}
