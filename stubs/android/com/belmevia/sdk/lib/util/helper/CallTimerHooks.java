/* Stand-in for the VoIP SDK's CallTimerHooks, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.util.helper;

/**
 * Without the SIP engine there is no call audio, proximity monitor or wake lock to switch.
 */
public final class CallTimerHooks {
	private static final CallTimerHooks instance = new CallTimerHooks();

	public static CallTimerHooks getInstance() {
		return instance;
	}

	public void startCallAudio() {
	}

	public void stopCallAudio() {
	}

	public void startProximityMonitor() {
	}

	public void stopProximityMonitor() {
	}

	public void acquireWakeLock() {
	}

	public void releaseWakeLock() {
	}

	public void resetCallState() {
	}
}
