/*
 * Offer type for this feed: it always reports level 1, returns a fixed short or long title, and
 * hands price 0 to AbstractOffer whatever price it receives.
 */
package com.belmevia.sdk.lib.offerwall.feed.supersonic;

import com.belmevia.sdk.lib.offerwall.AbstractOffer;
import com.belmevia.sdk.lib.offerwall.OfferType;

import java.util.EnumSet;

public final class SupersonicOffer extends AbstractOffer {
	public SupersonicOffer(String id, String title, String subtitle, String link, String imageUrl, String thumbUrl,
			EnumSet<OfferType> types, int price, int payout) {
		super(id, title, subtitle, link, imageUrl, thumbUrl, types, 0, payout);
	}

	@Override
	public int getLevel() {
		return 1;
	}
	
	@Override
	public String getTitle(boolean isShort) {
		return isShort ? "SSA" : "Supersonic";
	}	
}
