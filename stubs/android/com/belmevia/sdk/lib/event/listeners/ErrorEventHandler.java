/* Stand-in for the VoIP SDK's ErrorEventHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.event.listeners;

public class ErrorEventHandler extends BaseEventListener {

	public ErrorEventHandler(SdkEventListener parent) {
		super(parent);
	}
}
