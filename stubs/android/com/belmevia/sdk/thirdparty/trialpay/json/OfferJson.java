/* Stand-in for the VoIP SDK's OfferJson, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.thirdparty.trialpay.json;

/**
 * Gson model of one offer in the feed.
 */
public class OfferJson {
	private String key;
	private String provider;
	private String title;
	private String type;
	private String url;
	private Double payout;

	public String getKey() {
		return key;
	}

	public String getProvider() {
		return provider;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public Double getPayout() {
		return payout;
	}
}
