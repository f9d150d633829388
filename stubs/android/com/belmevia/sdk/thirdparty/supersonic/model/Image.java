/* Stand-in for the VoIP SDK's Image, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.thirdparty.supersonic.model;

public class Image {
	private String url;
	private Integer width;
	private Integer height;

	public String getUrl() {
		return url;
	}

	public Integer getWidth() {
		return width;
	}

	public Integer getHeight() {
		return height;
	}
}
