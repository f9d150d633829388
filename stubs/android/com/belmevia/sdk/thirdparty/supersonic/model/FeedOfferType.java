/* Stand-in for the VoIP SDK's FeedOfferType, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.thirdparty.supersonic.model;

public class FeedOfferType {
	private Integer id;

	public Integer getId() {
		return id;
	}
}
