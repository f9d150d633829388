/* Stand-in for the VoIP SDK's FriendExtraSerializer, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.util.helper;

import com.belmevia.sdk.pub.db.data.SCFriendExtraData;
import com.google.gson.Gson;

public final class FriendExtraSerializer {

	public static String serialize(SCFriendExtraData data) {
		return new Gson().toJson(data);
	}
}
