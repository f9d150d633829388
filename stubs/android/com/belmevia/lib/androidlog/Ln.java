/* Stand-in for the VoIP SDK's log helper Ln, which no registry serves: only the members this project calls. */
package com.belmevia.lib.androidlog;

import android.util.Log;

/**
 * Logs through android.util.Log. The message is a String.format pattern when arguments are given.
 */
public class Ln {

	private static volatile boolean enabled = true;

	public static void enableLogging(boolean enable) {
		enabled = enable;
	}

	public static void d(String tag, String format, Object... args) {
		if (enabled)
			Log.d(tag, text(format, args));
	}

	public static void i(String tag, String format, Object... args) {
		if (enabled)
			Log.i(tag, text(format, args));
	}

	public static void w(String tag, String format, Object... args) {
		if (enabled)
			Log.w(tag, text(format, args));
	}

	public static void e(String tag, String format, Object... args) {
		if (enabled)
			Log.e(tag, text(format, args));
	}

	private static String text(String format, Object[] args) {
		return args == null || args.length == 0 ? format : String.format(format, args);
	}
}
