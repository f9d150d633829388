/* Stand-in for the VoIP SDK's ScreenEventDispatcher, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.screen;

public final class ScreenEventDispatcher {
	private static final ScreenEventDispatcher instance = new ScreenEventDispatcher();

	public static ScreenEventDispatcher instance() {
		return instance;
	}

	public void dispatch() {
	}
}
