/* Stand-in for the VoIP SDK's GroupCallEventHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.event.listeners;

import com.belmevia.sdk.lib.core.groupcall.DownloadManager;

public class GroupCallEventHandler extends BaseEventListener {
	private DownloadManager data;

	public GroupCallEventHandler(SdkEventListener parent) {
		super(parent);
	}

	public DownloadManager getData() {
		return data;
	}

	public void setData(DownloadManager data) {
		this.data = data;
	}
}
