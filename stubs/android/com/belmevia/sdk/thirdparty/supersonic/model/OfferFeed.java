/* Stand-in for the VoIP SDK's OfferFeed, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.thirdparty.supersonic.model;

import java.util.List;

/**
 * Gson model of the offer feed.
 */
public class OfferFeed {
	private Response response;

	public Response getResponse() {
		return response;
	}

	public static class Response {
		private List<FeedOffer> offers;

		public List<FeedOffer> getOffers() {
			return offers;
		}
	}
}
