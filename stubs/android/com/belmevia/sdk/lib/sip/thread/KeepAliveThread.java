/* Stand-in for the VoIP SDK's KeepAliveThread, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.sip.thread;

public class KeepAliveThread extends Thread {
	private volatile boolean running = true;

	public void setRunning(boolean running) {
		this.running = running;
	}
}
