/*
 * Fetches offers by loading the feed for the current profile's id, parsing it with
 * SupersonicFeedParser, and storing the result through setOffers before returning it. A null
 * profile or any exception returns null without storing anything. A parse failure stores null and
 * returns it.
 */
package com.belmevia.sdk.lib.offerwall.feed.supersonic;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.lib.messaging.transfer.ManagerLocator;
import com.belmevia.sdk.lib.offerwall.Offer;
import com.belmevia.sdk.lib.offerwall.OfferProvider;
import com.belmevia.sdk.pub.common.SCProfile;
import com.belmevia.sdk.pub.core.C2CallSdk;
import com.belmevia.sdk.thirdparty.supersonic.SupersonicApi;

import java.util.List;

public final class SupersonicOfferProvider extends OfferProvider {

	@Override
	public List<Offer> fetchOffers() {
		try {
			List<Offer> offers = null;
			final SupersonicFeedParser parser = new SupersonicFeedParser();

			SCProfile profile = ManagerLocator.getChatManager().getData();
			if(profile == null) {
				Ln.d("fc_tmp", "* * * Error - refreshOffers: Profile is null");
				return null;
			}			
			// The profile is checked here and again inside the parser.
			final String data = SupersonicApi.getInstance().loadFeed(C2CallSdk.instance().getContext(), profile.getId());	
			offers = parser.parse(data);
			setOffers(offers);
			return offers;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
