/* Stand-in for Google Play services' GoogleAuthException (sign-in): play-services-auth-base is served, but its sign-in works only through the Play services app of a device, which the host lacks, and its exceptions ship in the same jar; only the members this project calls. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
