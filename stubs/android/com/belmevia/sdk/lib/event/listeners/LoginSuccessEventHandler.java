/* Stand-in for the VoIP SDK's LoginSuccessEventHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.event.listeners;

public class LoginSuccessEventHandler extends BaseEventListener {

	public LoginSuccessEventHandler(SdkEventListener parent) {
		super(parent);
	}
}
