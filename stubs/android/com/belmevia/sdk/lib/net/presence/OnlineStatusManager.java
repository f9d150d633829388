/* Stand-in for the VoIP SDK's OnlineStatusManager, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.net.presence;

import com.belmevia.sdk.pub.common.SCOnlineStatus;

/**
 * No presence service can be reached here, so no user's status is known.
 */
public class OnlineStatusManager {

	private static final OnlineStatusManager instance = new OnlineStatusManager();

	public static OnlineStatusManager instance() {
		return instance;
	}

	public SCOnlineStatus getStatus(String userId) {
		return null;
	}
}
