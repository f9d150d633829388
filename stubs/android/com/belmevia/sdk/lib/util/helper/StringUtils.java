/* Stand-in for the VoIP SDK's StringUtils, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.util.helper;

public final class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Digits only, with an optional leading "+".
	 */
	public static boolean isPhoneNumber(String s) {
		return s != null && s.matches("\\+?[0-9]+");
	}

	/**
	 * Every character is replaced by '*', so a secret keeps only its length in logs.
	 */
	public static String mask(String s) {
		return s == null ? null : s.replaceAll(".", "*");
	}

	public static String toSafeString(Object o) {
		return o == null ? "" : o.toString();
	}
}
