/*
 * Loads Trialpay offers for the current profile. It fetches the feed for the profile id through
 * TrialpayOfferFeed, parses it with OfferParser, stores the result with setOffers and returns it.
 * With no profile it returns null and leaves the stored offers untouched.
 */
package com.belmevia.sdk.lib.offers.trialpay;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.lib.messaging.transfer.ManagerLocator;
import com.belmevia.sdk.lib.offerwall.Offer;
import com.belmevia.sdk.lib.offerwall.OfferProvider;
import com.belmevia.sdk.pub.common.SCProfile;
import com.belmevia.sdk.pub.core.C2CallSdk;
import com.belmevia.sdk.thirdparty.trialpay.TrialpayOfferFeed;

import java.util.List;

public final class TrialpayOfferProvider extends OfferProvider {

    @Override
    public List<Offer> getOffers() {
        final OfferParser parser = new OfferParser();

        final SCProfile profile = ManagerLocator.getChatManager().getData();
        if(profile == null) {
            Ln.d("fc_tmp", "* * * Error - refreshOffers: Profile is null");
            return null;
        }
        List<Offer> result = parser.parseOffers(TrialpayOfferFeed.getInstance().fetchOfferFeed(C2CallSdk.instance().getContext(), profile.getId()));

        // A null result from the parser is stored too, which replaces any earlier offers.
        setOffers(result);

        return result;
    }
}
