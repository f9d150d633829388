/* Stand-in for the VoIP SDK's AffiliateManager, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.core.management.affiliate;

import com.belmevia.sdk.core.management.adnetwork.AdNetwork;
import com.belmevia.sdk.core.management.affiliate.data.AppUse;

/**
 * No affiliate configuration is loaded: every use is allowed, no ad network is ready and the
 * given default app id is used.
 */
public final class AffiliateManager {
	private static final AffiliateManager instance = new AffiliateManager();

	public static AffiliateManager instance() {
		return instance;
	}

	public static AffiliateManager getInstance() {
		return instance;
	}

	public String getAffiliateId() {
		return null;
	}

	public String getAffiliateUserId(String userId) {
		return null;
	}

	public String getAppId(AdNetwork network, String defaultAppId) {
		return defaultAppId;
	}

	public boolean isAllowed(AppUse use) {
		return true;
	}

	public boolean isReady(AdNetwork network) {
		return false;
	}
}
