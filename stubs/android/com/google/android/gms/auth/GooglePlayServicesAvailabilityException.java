/* Stand-in for Google Play services' GooglePlayServicesAvailabilityException: play-services-auth-base is served, but its sign-in works only through the Play services app of a device, which the host lacks, and its exceptions ship in the same jar; only what the served
 * google-api-client-android (GoogleAccountCredential, GooglePlayServicesAvailabilityIOException) names, so those classes link. */
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Nothing here throws it; the served credential classes catch it and read its status code.
 */
public abstract class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

	protected GooglePlayServicesAvailabilityException(String message, Intent intent) {
		super(message, intent);
	}

	public abstract int getConnectionStatusCode();
}
