/* Stand-in for the VoIP SDK's SupersonicApi, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.thirdparty.supersonic;

import android.content.Context;

public final class SupersonicApi {
	private static final SupersonicApi instance = new SupersonicApi();

	public static SupersonicApi getInstance() {
		return instance;
	}

	/**
	 * The offer feed is not reachable here, so there is no feed.
	 */
	public String loadFeed(Context context, String userId) {
		return null;
	}
}
