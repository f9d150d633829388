/* Stand-in for Google Play services' PendingResult: play-services-base is served, but it works only through the Play services app of a device, which the host lacks; only the members this project calls. */
package com.google.android.gms.common.api;

public class PendingResult {

	/**
	 * Returns at once: the stand-in services answer every request before it is handed back.
	 */
	public void await() {
	}
}
