/* Stand-in for the VoIP SDK's PresenceSubscribeThread, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.sip.thread;

import com.actai.sip.SipHandler;

public class PresenceSubscribeThread extends Thread {
	private volatile boolean running = true;

	public PresenceSubscribeThread(SipHandler sipHandler, int pollDelay) {
	}

	public void setRunning(boolean running) {
		this.running = running;
	}
}
