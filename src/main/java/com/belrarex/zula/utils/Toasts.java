/*
 * Shows a long toast, centred on the screen, containing the text of the given string resource.
 */
package com.belrarex.zula.utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class Toasts {
	public static void GlobShowToast(Context ctx, int txtId) {
		String txt = ctx.getString(txtId);
		Toast toast = Toast.makeText(ctx, txt, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}
}
