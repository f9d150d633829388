/* Stand-in for the VoIP SDK's LoginThread, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.sip.thread;

public class LoginThread extends Thread {
	private volatile boolean running = true;

	public void setRunning(boolean running) {
		this.running = running;
	}
}
