/* Stand-in for the VoIP SDK's UserProfileEventHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.event.listeners;

import com.belmevia.sdk.lib.core.profile.ChatManager;

public class UserProfileEventHandler extends BaseEventListener {
	private ChatManager data;

	public UserProfileEventHandler(SdkEventListener parent) {
		super(parent);
	}

	public ChatManager getData() {
		return data;
	}

	public void setData(ChatManager data) {
		this.data = data;
	}
}
