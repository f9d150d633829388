/* Stand-in for the VoIP SDK's SocialLoginManager, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.thirdparty.social;

public final class SocialLoginManager {
	private static final SocialLoginManager instance = new SocialLoginManager();

	public static SocialLoginManager instance() {
		return instance;
	}

	/**
	 * No social login is available here, so there is no email.
	 */
	public String getEmail() {
		return null;
	}
}
