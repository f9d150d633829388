/* Stand-in for the VoIP SDK's StringUtil, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.util.text;

public class StringUtil {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Digits with an optional leading '+', e.g. "+4930123".
	 */
	public static boolean isPhoneNumber(String s) {
		return s != null && s.matches("\\+?[0-9]+");
	}

	public static String notNull(String s) {
		return s != null ? s : "";
	}
}
