/* Stand-in for the VoIP SDK's TextUtils, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.common;

public final class TextUtils {

	/**
	 * No action types are known here: every text has the empty action type.
	 */
	public static String getActionType(String text) {
		return "";
	}
}
