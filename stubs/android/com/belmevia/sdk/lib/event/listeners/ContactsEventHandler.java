/* Stand-in for the VoIP SDK's ContactsEventHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.event.listeners;

public class ContactsEventHandler extends BaseEventListener {

	public ContactsEventHandler(SdkEventListener parent) {
		super(parent);
	}
}
