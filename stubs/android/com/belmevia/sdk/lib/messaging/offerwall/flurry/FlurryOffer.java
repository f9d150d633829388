/* Stand-in for the VoIP SDK's FlurryOffer, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.messaging.offerwall.flurry;

import com.belmevia.sdk.lib.offerwall.AbstractOffer;
import com.belmevia.sdk.lib.offerwall.OfferType;

import java.util.EnumSet;

public final class FlurryOffer extends AbstractOffer {

	public FlurryOffer(String id, String displayName, String url, String iconUrl, String title, String shortTitle, EnumSet<OfferType> flags, int points, int weight) {
		super(id, displayName, url, iconUrl, title, shortTitle, flags, points, weight);
	}

	@Override
	public String getTitle(boolean isShort) {
		return "Flurry";
	}

	@Override
	public int getLevel() {
		return 1;
	}
}
