/*
 * Trialpay offer built on AbstractOffer, with a fixed title label, level 1 and free status. The
 * constructor gives the title for two slots and a fixed zero to the superclass.
 */
package com.belmevia.sdk.lib.offers.trialpay;

import com.belmevia.sdk.lib.offerwall.AbstractOffer;
import com.belmevia.sdk.lib.offerwall.OfferType;

import java.util.EnumSet;

public final class TrialpayOffer extends AbstractOffer {



    public TrialpayOffer(String key, String provider, String url, String iconUrl, String title, EnumSet<OfferType> flags, int rewardAmount, int weight){
        super(key, provider, url, iconUrl, title, title, flags, 0, weight);

    }

    @Override
    public String getTitle(boolean isShort) {
        // Returns the short label "TP" or the full label "Trialpay", whatever the offer's own
        // title is.
        return isShort ? "TP" : "Trialpay";
    }

    @Override
    public int getLevel() {
        return 1;
    }

    @Override
    public boolean isFree() {
        return true;
    }
}
