/* Stand-in for the VoIP SDK's NewRelationsEventHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.event.listeners;

public class NewRelationsEventHandler extends BaseEventListener {

	public NewRelationsEventHandler(SdkEventListener parent) {
		super(parent);
	}
}
