/* Stand-in for Google Play services' UserRecoverableAuthException (sign-in): play-services-auth-base is served, but its sign-in works only through the Play services app of a device, which the host lacks, and its exceptions ship in the same jar; only the members this project and the served google-api-client-android call. */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent intent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
