/* Stand-in for the VoIP SDK's InsertMessageEventHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.event.listeners;

public class InsertMessageEventHandler extends BaseEventListener {

	public InsertMessageEventHandler(SdkEventListener parent) {
		super(parent);
	}
}
