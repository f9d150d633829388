/* Stand-in for the VoIP SDK's FriendsEventHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.event.listeners;

public class FriendsEventHandler extends BaseEventListener {

	public FriendsEventHandler(SdkEventListener parent) {
		super(parent);
	}
}
