/* Stand-in for the VoIP SDK's OpenInvitesEventHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.event.listeners;

import com.belmevia.sdk.lib.common.store.ProfileStore;

public class OpenInvitesEventHandler extends BaseEventListener {
	private ProfileStore data;

	public OpenInvitesEventHandler(SdkEventListener parent) {
		super(parent);
	}

	public ProfileStore getData() {
		return data;
	}

	public void setData(ProfileStore data) {
		this.data = data;
	}
}
