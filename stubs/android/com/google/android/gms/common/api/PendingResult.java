/* Stand-in for Google Play services' PendingResult, which no registry serves: only the members this project calls. */
package com.google.android.gms.common.api;

public class PendingResult {

	/**
	 * Returns at once: the stand-in services answer every request before it is handed back.
	 */
	public void await() {
	}
}
