/* Stand-in for the VoIP SDK's FinishedInitializationEventHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.event.listeners;

import com.belmevia.sdk.lib.core.init.FileManager;

public class FinishedInitializationEventHandler extends BaseEventListener {
	private FileManager data;

	public FinishedInitializationEventHandler(SdkEventListener parent) {
		super(parent);
	}

	public FileManager getData() {
		return data;
	}

	public void setData(FileManager data) {
		this.data = data;
	}
}
