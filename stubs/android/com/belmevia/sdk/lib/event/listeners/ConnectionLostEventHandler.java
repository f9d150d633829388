/* Stand-in for the VoIP SDK's ConnectionLostEventHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.event.listeners;

public class ConnectionLostEventHandler extends BaseEventListener {

	public ConnectionLostEventHandler(SdkEventListener parent) {
		super(parent);
	}
}
