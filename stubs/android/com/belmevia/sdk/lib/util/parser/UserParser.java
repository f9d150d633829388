/* Stand-in for the VoIP SDK's UserParser, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.util.parser;

import com.belmevia.sdk.pub.common.SCProfile;

public final class UserParser {

	/**
	 * No user format is known here, so no profile is parsed.
	 */
	public static SCProfile parse(String xml) {
		return null;
	}
}
