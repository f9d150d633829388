/* Stand-in for Google Play services' GoogleAuthException (sign-in), which no registry serves: only the members this project calls. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
