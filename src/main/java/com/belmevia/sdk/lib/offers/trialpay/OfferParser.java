/*
 * Turns a JSON array of offers into TrialpayOffer objects. parseOffers reads the text with Gson
 * into OfferJson items and passes them to fillOffers, which maps each one to an offer. It returns
 * null for null content, for a missing chat-manager profile, or when any exception happens during
 * parsing or mapping.
 */
package com.belmevia.sdk.lib.offers.trialpay;

import com.belmevia.sdk.lib.messaging.transfer.ManagerLocator;
import com.belmevia.sdk.lib.offerwall.Offer;
import com.belmevia.sdk.lib.offerwall.OfferType;
import com.belmevia.sdk.pub.common.SCProfile;
import com.belmevia.sdk.thirdparty.trialpay.json.OfferJson;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public final class OfferParser {

    public final List<Offer> parseOffers(String content) {
        if(content == null) return null;
        List<Offer> result = null;
        try {
            Gson gson = new Gson();
            final SCProfile profile  = ManagerLocator.getChatManager().getData();
            // The profile is only checked for presence; nothing from it is used here.
            if(profile == null) return null;
            final Type listType = new TypeToken<List<OfferJson>>() {}.getType();

            // Any exception from here on, including one raised while mapping the items, makes the
            // method return null instead of a partial list.
            final List<OfferJson> offerJsons = gson.fromJson(content, listType);
            result = new ArrayList<Offer>();

            fillOffers(result, offerJsons);

        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }

        return result;
    }

    private static void fillOffers(List<Offer> result, List<OfferJson> offerJsons) {
        result.clear();

        for(OfferJson offerJson : offerJsons) {
            // Weight is the payout times 100, cut to an int: 1.25 gives 125, 0.999 gives 99, and a
            // missing payout gives 0.
            final int weight = offerJson.getPayout() != null ? ((int)(offerJson.getPayout() * 100)) : 0;
            final String flagsString = offerJson.getType();
            OfferType flag = null;

            // Type strings match exactly and are case-sensitive: "Free" maps to Free, "Shopping"
            // to Sale and "Video" to Video; any other string maps to None.
            if(flagsString.equals("Free")) flag = OfferType.Free;
            else if(flagsString.equals("Shopping")) flag = OfferType.Sale;
            else if(flagsString.equals("Video")) flag = OfferType.Video;
            else
                flag = OfferType.None;

            // The JSON key fills both the first and the fourth constructor arguments, and the
            // reward amount is passed as 0.
            final Offer offer = new TrialpayOffer(offerJson.getKey(), offerJson.getProvider(), offerJson.getUrl(),
                    offerJson.getKey(), offerJson.getTitle(), EnumSet.of(flag), 0, weight);
            result.add(offer);
        }
    }

}
