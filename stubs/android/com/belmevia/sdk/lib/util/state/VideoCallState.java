/* Stand-in for the VoIP SDK's VideoCallState, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.util.state;

public final class VideoCallState {
	private static final VideoCallState instance = new VideoCallState();
	private volatile boolean active;

	public static VideoCallState getInstance() {
		return instance;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
