/* Stand-in for the VoIP SDK's SessionThread, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.sip.thread;

public class SessionThread extends Thread {
	private volatile boolean running = true;

	public void setRunning(boolean running) {
		this.running = running;
	}
}
