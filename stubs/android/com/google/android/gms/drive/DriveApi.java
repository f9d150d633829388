/* Stand-in for Google Play services' DriveApi, which no registry serves: only the members this project calls. */
package com.google.android.gms.drive;

import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

/**
 * Without Play services no client connects, so there is no Drive to sync or pick from.
 */
public class DriveApi {

	public OpenFileActivityBuilder newOpenFileActivityBuilder() {
		return new OpenFileActivityBuilder();
	}

	public PendingResult requestSync(GoogleApiClient client) {
		return new PendingResult();
	}

	public static class OpenFileActivityBuilder {

		public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
			return this;
		}

		public IntentSender build(GoogleApiClient client) {
			throw new IllegalStateException("Google Play services are not available: no Drive file picker");
		}
	}
}
