/* Stand-in for the VoIP SDK's DebugUtils, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.util.helper;

import android.util.Log;

public final class DebugUtils {

	public static String getCallStack() {
		return Log.getStackTraceString(new Throwable());
	}
}
