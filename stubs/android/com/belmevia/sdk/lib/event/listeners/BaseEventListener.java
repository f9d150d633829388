/* Stand-in for the VoIP SDK's BaseEventListener, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.event.listeners;

import com.belmevia.sdk.pub.c2callclient.events.SCEvent;

/**
 * Base of the per-type event handlers. Without the SDK's event processing every event is
 * dropped.
 */
public class BaseEventListener {

	public BaseEventListener(SdkEventListener parent) {
	}

	public void handleEvent(SCEvent event) {
	}
}
