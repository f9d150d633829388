/* Stand-in for the VoIP SDK's BoardEventHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.event.listeners;

public class BoardEventHandler extends BaseEventListener {

	public BoardEventHandler(SdkEventListener parent) {
		super(parent);
	}
}
