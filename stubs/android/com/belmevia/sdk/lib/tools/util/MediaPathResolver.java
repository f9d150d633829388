/* Stand-in for the VoIP SDK's MediaPathResolver, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.tools.util;

import android.graphics.Bitmap;

public final class MediaPathResolver {

	/**
	 * No image loading is available here, so there is no bitmap.
	 */
	public static Bitmap loadScaledBitmap(String path, int width, int height) {
		return null;
	}
}
