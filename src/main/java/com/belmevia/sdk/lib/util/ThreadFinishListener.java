/*
 * The callback NotifyingThread calls with itself once its work has ended.
 */
package com.belmevia.sdk.lib.util;

public interface ThreadFinishListener {

	void onFinished(Thread thread);
	
}
