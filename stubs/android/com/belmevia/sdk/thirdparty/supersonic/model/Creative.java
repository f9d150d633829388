/* Stand-in for the VoIP SDK's Creative, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.thirdparty.supersonic.model;

import java.util.List;

public class Creative {
	private String title;
	private String link;
	private List<Image> images;

	public String getTitle() {
		return title;
	}

	public String getLink() {
		return link;
	}

	public List<Image> getImages() {
		return images;
	}
}
