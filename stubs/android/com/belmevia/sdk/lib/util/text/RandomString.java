/* Stand-in for the VoIP SDK's RandomString, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.util.text;

import java.security.SecureRandom;

public final class RandomString {
	private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandom random = new SecureRandom();

	public static String next(int length) {
		final StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}
}
