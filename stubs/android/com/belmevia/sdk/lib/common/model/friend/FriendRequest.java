/* Stand-in for the VoIP SDK's FriendRequest, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.common.model.friend;

public interface FriendRequest {
}
