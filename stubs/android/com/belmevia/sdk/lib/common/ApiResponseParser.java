/* Stand-in for the VoIP SDK's ApiResponseParser, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.common;

import com.belmevia.sdk.pub.client.APIResponse;

public final class ApiResponseParser {
	private final int statusCode;

	public ApiResponseParser(String xml) {
		final APIResponse response = APIResponse.create(xml);
		statusCode = response != null ? response.getStatusCode() : -1;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
