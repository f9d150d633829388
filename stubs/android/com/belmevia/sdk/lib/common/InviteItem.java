/* Stand-in for the VoIP SDK's InviteItem, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.common;

import com.belmevia.sdk.lib.common.model.friend.FriendRequest;

public class InviteItem implements FriendRequest {
	private String userId;

	public String getUserId() {
		return userId;
	}
}
