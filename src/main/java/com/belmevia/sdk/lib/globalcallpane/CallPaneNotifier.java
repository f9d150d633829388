/*
 * Process-wide Observable singleton; observers register on getInstance() to receive call pane
 * notifications.
 */
package com.belmevia.sdk.lib.globalcallpane;

import java.util.Observable;

public final class CallPaneNotifier extends Observable {
	private static final CallPaneNotifier instance = new CallPaneNotifier();

	public static CallPaneNotifier getInstance() {
		return instance;
	}
}
