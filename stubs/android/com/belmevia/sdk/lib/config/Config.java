/* Stand-in for the VoIP SDK's Config, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.config;

public final class Config {
	public static boolean showOfferProvider = false;
}
