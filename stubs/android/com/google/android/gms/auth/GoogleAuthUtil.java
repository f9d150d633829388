/* Stand-in for Google Play services' GoogleAuthUtil (sign-in), which no registry serves: only the members this project and the served google-api-client-android call. */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * The sign-in service can't be had here: no token is ever issued.
 */
public class GoogleAuthUtil {

	public static String getToken(Context context, String accountName, String scope) throws IOException,
			UserRecoverableAuthException, GoogleAuthException {
		throw new GoogleAuthException("Google sign-in service not available");
	}

	/**
	 * No token was issued, so there is nothing to invalidate.
	 */
	public static void invalidateToken(Context context, String token) {
	}
}
