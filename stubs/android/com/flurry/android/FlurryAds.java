/* Stand-in for Flurry's legacy ad API's FlurryAds, which no registry serves: only the members this project calls. */
package com.flurry.android;

import android.content.Context;
import android.view.ViewGroup;

public final class FlurryAds {

	/**
	 * No ad service is reachable here, so nothing is shown.
	 */
	public static void displayAd(Context context, String space, ViewGroup view) {
	}
}
