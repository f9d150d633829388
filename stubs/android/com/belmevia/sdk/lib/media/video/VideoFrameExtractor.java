/* Stand-in for the VoIP SDK's VideoFrameExtractor, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.media.video;

import android.graphics.Bitmap;

public final class VideoFrameExtractor {

	/**
	 * No frame extraction is available here, so there is no frame.
	 */
	public static Bitmap extractFrame(String videoPath, int second) {
		return null;
	}
}
