/* Stand-in for the VoIP SDK's AffiliateApp, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.core.management.affiliate.data;

public class AffiliateApp {

	public String getAppSecret() {
		return null;
	}
}
