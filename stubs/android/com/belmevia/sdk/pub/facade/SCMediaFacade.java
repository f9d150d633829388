/* Stand-in for the VoIP SDK's SCMediaFacade, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.facade;

/**
 * No audio engine runs here: the microphone and ring-back states are only kept.
 */
public class SCMediaFacade {

	private static final SCMediaFacade instance = new SCMediaFacade();

	private volatile boolean microphoneMuted;
	private volatile boolean ringing;

	public static SCMediaFacade instance() {
		return instance;
	}

	public void setMuteMicrophone(boolean mute) {
		microphoneMuted = mute;
	}

	public boolean isMicrophoneMuted() {
		return microphoneMuted;
	}

	public boolean isRinging() {
		return ringing;
	}

	public void startRinging() {
		ringing = true;
	}

	public void stopRinging() {
		ringing = false;
	}
}
