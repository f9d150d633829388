/* Stand-in for the VoIP SDK's support library's AudioJNI, which no registry serves: only the members this project calls. */
package com.belmevia.lib.android.jni;

public final class AudioJNI {

	/**
	 * The native audio library is not part of this build, so it is never loaded.
	 */
	public static boolean isLoaded() {
		return false;
	}
}
