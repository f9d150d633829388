/*
 * Receives a new OnlineStatus; the notifiers in this package call it from a separate thread.
 */
package com.belmevia.sdk.lib.util;

public interface OnlineStatusListener {

	void onStatusChanged(OnlineStatus status);
	
}
