/* Stand-in for the VoIP SDK's OfferType, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.offerwall;

public enum OfferType {
	Free, Sale, Video, None, NonFree, TopOffer, Download, Survey, Mobile, Game, Registration;

	public String getValue() {
		return name();
	}

	/**
	 * Unknown or null values give None.
	 */
	public static OfferType fromValue(String value) {
		for (OfferType type : values()) {
			if (type.getValue().equals(value)) {
				return type;
			}
		}
		return None;
	}

	/**
	 * No feed ids are known here, so every id gives None.
	 */
	public static OfferType fromId(String id) {
		return None;
	}
}
