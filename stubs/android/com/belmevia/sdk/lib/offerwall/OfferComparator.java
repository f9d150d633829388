/* Stand-in for the VoIP SDK's OfferComparator, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.offerwall;

import java.util.Comparator;

/**
 * Orders offers by weight, the higher weight first.
 */
public final class OfferComparator implements Comparator<Offer> {
	private static final OfferComparator instance = new OfferComparator();

	public static OfferComparator getInstance() {
		return instance;
	}

	@Override
	public int compare(Offer lhs, Offer rhs) {
		return Integer.compare(rhs.getWeight(), lhs.getWeight());
	}
}
