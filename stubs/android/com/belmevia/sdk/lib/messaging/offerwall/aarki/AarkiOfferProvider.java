/* Stand-in for the VoIP SDK's AarkiOfferProvider, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.messaging.offerwall.aarki;

import com.belmevia.sdk.lib.offerwall.OfferProvider;

/**
 * The network's feed is not reachable here, so it supplies no offers.
 */
public final class AarkiOfferProvider extends OfferProvider {
}
