/* Stand-in for the VoIP SDK's ScreenEventDispatcher, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.events;

public final class ScreenEventDispatcher {
	private static final ScreenEventDispatcher instance = new ScreenEventDispatcher();

	public static ScreenEventDispatcher getInstance() {
		return instance;
	}

	public void setActivityVisible(Class<?> activityClass, boolean visible) {
	}
}
