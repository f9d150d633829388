/* Stand-in for the VoIP SDK's OfferProvider, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.offerwall;

import java.util.List;

public abstract class OfferProvider {
	private List<Offer> offers;

	public List<Offer> fetchOffers() {
		return offers;
	}

	public List<Offer> getOffers() {
		return fetchOffers();
	}

	public void setOffers(List<Offer> offers) {
		this.offers = offers;
	}
}
