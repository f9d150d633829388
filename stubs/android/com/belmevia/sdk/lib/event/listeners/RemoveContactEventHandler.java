/* Stand-in for the VoIP SDK's RemoveContactEventHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.event.listeners;

public class RemoveContactEventHandler extends BaseEventListener {

	public RemoveContactEventHandler(SdkEventListener parent) {
		super(parent);
	}
}
