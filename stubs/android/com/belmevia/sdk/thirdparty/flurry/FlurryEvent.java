/* Stand-in for the VoIP SDK's FlurryEvent, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.thirdparty.flurry;

public enum FlurryEvent {
	OfferWallEmpty;

	public String getName() {
		return name();
	}
}
