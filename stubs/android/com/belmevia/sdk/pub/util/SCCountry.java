/* Stand-in for the VoIP SDK's SCCountry, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.util;

/**
 * No country table is bundled here, so a country has no code or name.
 */
public class SCCountry {

	public int getCode() {
		return 0;
	}

	public String getName() {
		return null;
	}

	public String toString(boolean withDialCode) {
		return withDialCode ? getName() + " (+" + getCode() + ")" : getName();
	}
}
