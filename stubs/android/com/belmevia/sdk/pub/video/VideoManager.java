/* Stand-in for the VoIP SDK's VideoManager, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.video;

public final class VideoManager {

	/**
	 * The video engine is not part of this build.
	 */
	public static boolean isVideoAvailable() {
		return false;
	}
}
