/* Stand-in for the VoIP SDK's CreditsUpdateEventHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.event.listeners;

import com.belmevia.sdk.lib.core.credits.CreditsData;

public class CreditsUpdateEventHandler extends BaseEventListener {
	private CreditsData data;

	public CreditsUpdateEventHandler(SdkEventListener parent) {
		super(parent);
	}

	public CreditsData getData() {
		return data;
	}

	public void setData(CreditsData data) {
		this.data = data;
	}
}
