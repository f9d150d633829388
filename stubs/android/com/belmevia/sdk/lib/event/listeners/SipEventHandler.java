/* Stand-in for the VoIP SDK's SipEventHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.event.listeners;

public class SipEventHandler extends BaseEventListener {

	public SipEventHandler(SdkEventListener parent) {
		super(parent);
	}
}
