/* Stand-in for Google Play services' DriveApi, which no registry serves: only the members this project calls. */
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

/**
 * The file picker is the Drive service's own screen (ACTION_OPEN_FILE): it lists the user's files of the given
 * MIME types and answers its caller with the picked file's DriveId under EXTRA_RESPONSE_DRIVE_ID.
 */
public class DriveApi {

	public static final String ACTION_OPEN_FILE = "com.google.android.gms.drive.OPEN_FILE";
	public static final String EXTRA_MIME_TYPES = "mime_types";
	public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

	public OpenFileActivityBuilder newOpenFileActivityBuilder() {
		return new OpenFileActivityBuilder();
	}

	/**
	 * The stand-in's files are always in sync with its server, so the request is done at once.
	 */
	public PendingResult requestSync(GoogleApiClient client) {
		return new PendingResult();
	}

	public static class OpenFileActivityBuilder {

		private String[] mimeTypes;

		public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
			this.mimeTypes = mimeTypes;
			return this;
		}

		public IntentSender build(GoogleApiClient client) {
			Intent picker = new Intent(ACTION_OPEN_FILE).putExtra(EXTRA_MIME_TYPES, mimeTypes);
			return PendingIntent.getActivity(client.getContext(), 0, picker, PendingIntent.FLAG_UPDATE_CURRENT)
					.getIntentSender();
		}
	}
}
