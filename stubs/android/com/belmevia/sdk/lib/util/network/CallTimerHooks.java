/* Stand-in for the VoIP SDK's CallTimerHooks, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.util.network;

/**
 * Without the SIP engine there is no Wi-Fi lock to hold.
 */
public final class CallTimerHooks {
	private static final CallTimerHooks instance = new CallTimerHooks();

	public static CallTimerHooks getInstance() {
		return instance;
	}

	public void setTimeout(long timeout) {
	}

	public void start() {
	}

	public void cancel() {
	}

	public void release() {
	}
}
