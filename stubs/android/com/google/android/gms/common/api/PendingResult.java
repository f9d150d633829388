/* Stand-in for Google Play services' PendingResult, which no registry serves: only the members this project calls. */
package com.google.android.gms.common.api;

public class PendingResult {

	/**
	 * Returns at once: without Play services no request is pending.
	 */
	public void await() {
	}
}
