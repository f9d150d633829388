/* Stand-in for the VoIP SDK's support library's StringExtra, which no registry serves: only the members this project calls. */
package com.belmevia.lib.xml;

public final class StringExtra {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
