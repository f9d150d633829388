/* Stand-in for the VoIP SDK's SponsorPayOfferProvider, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.messaging.offerwall.sponsorpay;

import com.belmevia.sdk.lib.offerwall.OfferProvider;

/**
 * The network's feed is not reachable here, so it supplies no offers.
 */
public final class SponsorPayOfferProvider extends OfferProvider {
}
