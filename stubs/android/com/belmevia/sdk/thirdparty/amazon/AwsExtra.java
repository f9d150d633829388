/* Stand-in for the VoIP SDK's AwsExtra, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.thirdparty.amazon;

import com.belmevia.sdk.pub.client.APIResponse;
import com.belmevia.sdk.thirdparty.amazon.json.Credentials;

public final class AwsExtra {

	/**
	 * No storage credentials are handed out here.
	 */
	public static Credentials getAwsCredentials(APIResponse response) {
		return null;
	}
}
