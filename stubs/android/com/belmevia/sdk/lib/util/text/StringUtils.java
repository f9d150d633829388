/* Stand-in for the VoIP SDK's StringUtils, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.util.text;

public final class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
