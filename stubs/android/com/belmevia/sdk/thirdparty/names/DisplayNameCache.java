/* Stand-in for the VoIP SDK's DisplayNameCache, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.thirdparty.names;

public final class DisplayNameCache {
	private static final DisplayNameCache instance = new DisplayNameCache();

	public static DisplayNameCache instance() {
		return instance;
	}

	/**
	 * Nothing is cached here, so no name is known.
	 */
	public String get(String userId) {
		return null;
	}
}
