/*
 * Shares one Random instance; nextInt returns a value from 0 up to but not including bound, which
 * must be positive.
 */
package com.belmevia.sdk.lib.util;

import java.util.Random;

public final class RandomUtil {

	private static Random random = new Random();
	
	public static int nextInt(final int bound) {
		return random.nextInt(bound);
	}
	
}
