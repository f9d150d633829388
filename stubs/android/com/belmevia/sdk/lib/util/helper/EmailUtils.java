/* Stand-in for the VoIP SDK's EmailUtils, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.util.helper;

import android.content.Context;
import android.util.Patterns;

public final class EmailUtils {

	public static boolean isValidEmail(Context context, String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
