/* Stand-in for the VoIP SDK's SendOfferwallService, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.broadcast;

import android.content.Context;

/**
 * No offerwall service is reachable here, so nothing is scheduled.
 */
public final class SendOfferwallService {
	private static final SendOfferwallService instance = new SendOfferwallService();

	public static SendOfferwallService instance() {
		return instance;
	}

	public void init(Context context, int interval) {
	}
}
