/* Stand-in for the VoIP SDK's FeedOffer, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.thirdparty.supersonic.model;

import java.util.List;

public class FeedOffer {
	private Integer id;
	private int amount;
	private String description;
	private List<Creative> creatives;
	private List<FeedOfferType> types;

	public Integer getId() {
		return id;
	}

	public int getAmount() {
		return amount;
	}

	public String getDescription() {
		return description;
	}

	public List<Creative> getCreatives() {
		return creatives;
	}

	public List<FeedOfferType> getTypes() {
		return types;
	}
}
