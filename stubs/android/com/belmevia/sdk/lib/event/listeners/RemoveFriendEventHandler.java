/* Stand-in for the VoIP SDK's RemoveFriendEventHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.event.listeners;

public class RemoveFriendEventHandler extends BaseEventListener {

	public RemoveFriendEventHandler(SdkEventListener parent) {
		super(parent);
	}
}
