/* Stand-in for the VoIP SDK's SCProfileHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.core;

public final class SCProfileHandler {
	private static final SCProfileHandler instance = new SCProfileHandler();

	public static SCProfileHandler instance() {
		return instance;
	}

	/**
	 * Without a login through the SDK there is no profile, so no user id.
	 */
	public String getProfileUserId() {
		return null;
	}
}
