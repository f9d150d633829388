/* Stand-in for the VoIP SDK's RadiumOneOfferProvider, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.messaging.offerwall.radiumone;

import com.belmevia.sdk.lib.offerwall.OfferProvider;

/**
 * The network's feed is not reachable here, so it supplies no offers.
 */
public final class RadiumOneOfferProvider extends OfferProvider {
}
