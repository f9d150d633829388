/* Stand-in for the VoIP SDK's TrialpayOfferFeed, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.thirdparty.trialpay;

import android.content.Context;

public final class TrialpayOfferFeed {
	private static final TrialpayOfferFeed instance = new TrialpayOfferFeed();

	public static TrialpayOfferFeed getInstance() {
		return instance;
	}

	/**
	 * The offer feed is not reachable here, so there is no feed.
	 */
	public String fetchOfferFeed(Context context, String userId) {
		return null;
	}
}
