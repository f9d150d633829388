/* Stand-in for the VoIP SDK's FileStorage, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.tools.util;

import com.belmevia.sdk.pub.core.SCDownloadType;

public final class FileStorage {

	/**
	 * No media storage is set up here, so no path is known.
	 */
	public static String getPath(SCDownloadType type, String name, boolean create) {
		return null;
	}
}
