/*
 * Reports the pixel size of the activity's default display.
 */
package com.belrarex.zula.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

public class ScreenUtils {

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static Point getScreenSize(Activity activity) {
		Point p = new Point();
		// Display.getSize is absent on older platforms, so the NoSuchMethodError falls back to the
		// deprecated getWidth and getHeight.
		try {
			activity.getWindowManager().getDefaultDisplay().getSize(p);
		}catch (NoSuchMethodError e) {
			@SuppressWarnings("deprecation")
			Display d = activity.getWindowManager().getDefaultDisplay();
			p.x = d.getWidth();
			p.y = d.getHeight();
		}
		return p;
	}

}
