/* Stand-in for Google Analytics v3's GoogleAnalytics, which no registry serves: only the members this project calls. */
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Nothing is sent from here, so the dry-run flag has nothing to change.
 */
public class GoogleAnalytics {

	private static final GoogleAnalytics instance = new GoogleAnalytics();

	public static GoogleAnalytics getInstance(Context context) {
		return instance;
	}

	public void setDryRun(boolean dryRun) {
	}
}
