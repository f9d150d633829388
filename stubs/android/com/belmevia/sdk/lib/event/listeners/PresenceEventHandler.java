/* Stand-in for the VoIP SDK's PresenceEventHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.event.listeners;

public class PresenceEventHandler extends BaseEventListener {

	public PresenceEventHandler(SdkEventListener parent) {
		super(parent);
	}
}
