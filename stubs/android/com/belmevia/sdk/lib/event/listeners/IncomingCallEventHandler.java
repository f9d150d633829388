/* Stand-in for the VoIP SDK's IncomingCallEventHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.event.listeners;

import com.belmevia.sdk.lib.globalcallpane.callin.CallInManager;

public class IncomingCallEventHandler extends BaseEventListener {
	private CallInManager data;

	public IncomingCallEventHandler(SdkEventListener parent) {
		super(parent);
	}

	public CallInManager getData() {
		return data;
	}

	public void setData(CallInManager data) {
		this.data = data;
	}
}
