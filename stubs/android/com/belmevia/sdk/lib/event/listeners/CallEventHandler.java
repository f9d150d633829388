/* Stand-in for the VoIP SDK's CallEventHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.event.listeners;

import com.belmevia.sdk.lib.globalcallpane.CallTimerBase;

public class CallEventHandler extends BaseEventListener {
	private CallTimerBase data;

	public CallEventHandler(SdkEventListener parent) {
		super(parent);
	}

	public CallTimerBase getData() {
		return data;
	}

	public void setData(CallTimerBase data) {
		this.data = data;
	}
}
