/* Stand-in for the VoIP SDK's AwsHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.thirdparty.amazon;

import com.belmevia.sdk.pub.util.Out;
import com.belmevia.sdk.thirdparty.amazon.AwsBucket;

/**
 * No storage account is set up here, so storage is never available and no request is built.
 */
public final class AwsHandler {
	private static final AwsHandler instance = new AwsHandler();

	public static AwsHandler instance() {
		return instance;
	}

	public static boolean isAvailable(String caller) {
		return false;
	}

	public void initS3client(String accessKey, String secretKey, String securityToken) {
	}

	public Object getS3client() {
		return null;
	}

	public Object createPutRequest(String file, AwsBucket bucket, boolean thumb, String keyPrefix, Out<String> name) {
		return null;
	}
}
