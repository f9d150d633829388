/* Stand-in for the VoIP SDK's EmailUtils, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.util.network;

import android.content.Context;
import android.util.DisplayMetrics;

import com.belmevia.sdk.pub.util.Dimension;

public final class EmailUtils {

	public static Dimension getScreenDimension(Context context) {
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		final Dimension dimension = new Dimension();
		dimension.width = metrics.widthPixels;
		dimension.height = metrics.heightPixels;
		return dimension;
	}
}
