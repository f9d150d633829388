/*
 * Lets the user pick a Google account and a Drive file, grants anyone-with-link read access to
 * that file, and returns a GoogleDriveFileDescriptor under LINK_DESCRIPTOR_EXTRA. The flow goes
 * account choice, then GoogleApiClient connection, then the Drive file picker, then sharing on a
 * JobManager job. Each step resumes through a request code in onActivityResult or a connection
 * callback. The fields accountName, service and resourceId are filled along the way and reused
 * when an authorization screen returns. Every failure path shows an error dialog or finishes
 * through safeFinish.
 */
package com.belrarex.zula.activities.google_drive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.DriveId;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;
import com.belrarex.zula.R;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.ImageViewUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

/**
 * Lets the user pick a file from Google Drive, shares it by link and returns
 * a {@link GoogleDriveFileDescriptor} as the activity result.
 */
public class GoogleDriveActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	/**
	 * These request codes, together with RESOLVE_CONNECTION_REQUEST_CODE, are distinct values that
	 * route each returning screen to its own case in onActivityResult.
	 */
	private static final int REQUEST_GOOGLE_API_AUTHORIZATION = 2;
	private static final int REQUEST_FILE_OPENER = 10;
	private static final int REQUEST_ACCOUNT_PICKER = 20;

	/**
	 * Request code for auto Google Play Services error resolution.
	 */
	private static final int RESOLVE_CONNECTION_REQUEST_CODE = 1;

	/**
	 * Google API client.
	 */
	private GoogleApiClient googleApiClient;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.google_drive_busy_layout);

		// Marks that a connection is wanted so onDestroy will disconnect it. An account is used
		// directly only when there is exactly one; with zero or several, the account picker is
		// shown.
		if (!shouldBeConnected) {
			shouldBeConnected = true;
			String[] accountsNames = getAccountNames();
			if (accountsNames.length == 1) {
				createClientAndConnect(accountsNames[0]);
			} else {
				startAccountPicker();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (shouldBeConnected) {
			shouldBeConnected = false;
			if (null != googleApiClient) {
				googleApiClient.disconnect();
			}
		}
	}

	private void startAccountPicker() {
		Intent intent = AccountPicker.newChooseAccountIntent(null, null,
				new String[] { "com.google" }, false, null, null, null, null);
		startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ImageView hourglassImageView = (ImageView) findViewById(R.id.hourglassImage);
		ImageViewUtils.stopHourglassAnimation(hourglassImageView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ImageView hourglassImageView = (ImageView) findViewById(R.id.hourglassImage);
		ImageViewUtils.startHourglassAnimation(hourglassImageView);
	}

	/**
	 * Returns a zero-length array when the device has no Google accounts.
	 */
	private String[] getAccountNames() {
		AccountManager manager = AccountManager.get(this);
		Account[] accounts = manager.getAccountsByType("com.google");
		String[] names = new String[accounts.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = accounts[i].name;
		}
		return names;
	}

	final private static String TAG = "Google Drive API";

	/**
	 * The account name is also kept because onFileSelected must build its REST credential for the
	 * same account the client connected with.
	 */
	private void createApiClient(String selectedAccountName) {
		// create a new instance the Drive client
		googleApiClient = new GoogleApiClient.Builder(this).addApi(com.google.android.gms.drive.Drive.API)
				.addScope(com.google.android.gms.drive.Drive.SCOPE_FILE).addConnectionCallbacks(this).setAccountName(selectedAccountName)
				.addOnConnectionFailedListener(this).build();
		accountName = selectedAccountName;
	}

	/**
	 * Called when the Google API client has connected; opens the Drive file
	 * picker.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		// Opens Drive's own picker, filtered to MimeTypesList.MIME_TYPES; the choice comes back as
		// REQUEST_FILE_OPENER.
		Log.d(TAG, "Succeeded");
		IntentSender intentSender = com.google.android.gms.drive.Drive.DriveApi
				.newOpenFileActivityBuilder()
				.setMimeType(MimeTypesList.MIME_TYPES).build(googleApiClient);
		try {
			startIntentSenderForResult(intentSender, REQUEST_FILE_OPENER, null,
					0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.w(TAG, "Unable to send intent", e);
			displayErrorOnPicker();
		}
	}

	/**
	 * Stores the REST client in a field so that a sharing retry after user authorization can reuse
	 * it.
	 */
	private void onFileSelected(String resourceId) {
		GoogleAccountCredential credential = GoogleAccountCredential
				.usingOAuth2(
						this,
						Arrays.asList("https://www.googleapis.com/auth/drive.file"));
		credential.setSelectedAccountName(this.accountName);
		service = new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), credential).build();

		shareTheFile(service, resourceId);
	}

	/**
	 * Makes up to three attempts. Each attempt presets shouldStop, so only the 404 branch repeats
	 * the loop. Example: three 404 responses leave cyclesAllowed at 2, 1 and then 0, and the third
	 * shows the error. Any other failure ends the job after a single attempt.
	 */
	private void shareTheFile(final Drive service, final String resourceId) {
		JobManager manager = new JobManager();

		manager.submit(new Runnable() {
			@Override
			public void run() {
				int cyclesAllowed = 3;
				boolean shouldStop = false;
				while (!shouldStop && cyclesAllowed > 0) {
					shouldStop = true;
					cyclesAllowed--;
					try {
						oneShareCycle(service, resourceId);
					} catch (UserRecoverableAuthIOException e) {
						// The loop ends here. Once the user approves access, onActivityResult
						// calls shareTheFile again with the stored service and resourceId.
						startActivityForResult(e.getIntent(),
								REQUEST_GOOGLE_API_AUTHORIZATION);
					} catch (GoogleJsonResponseException e) {
						try {
							JSONObject responseObj = new JSONObject(
									e.getContent());
							int code = JsonParser.getInt(responseObj, "code");
							if (code == 404 && cyclesAllowed > 0) {
								setBusyMessage("Another moment, please...");
								// A 404 on a just-picked file prompts a Drive sync. await() blocks
								// until the sync request finishes, and only then does the next
								// attempt run.
								com.google.android.gms.drive.Drive.DriveApi.requestSync(googleApiClient)
										.await();
								shouldStop = false;
							} else {
								displayErrorOnPicker();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							displayErrorOnPicker();
						}

					} catch (IOException e) {
						e.printStackTrace();
						displayErrorOnPicker();
					} catch (Throwable e) {
						e.printStackTrace();
						displayErrorOnPicker();
					}
				}
			}

		});
	}

	/**
	 * Posted to the UI thread because it is called from the sharing job.
	 */
	private void setBusyMessage(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView waitText = (TextView) findViewById(R.id.waitText);
				waitText.setText(message);
			}
		});
	}

	/**
	 * Can be reached from the worker job or from callbacks, so the dialog is always posted to the
	 * UI thread; dismissing it finishes the activity.
	 */
	private void displayErrorOnPicker() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SimpleDialogue.show(GoogleDriveActivity.this, "Error",
						"Failed to pick an image from Google Drive", false,
						new Runnable() {
							@Override
							public void run() {
								safeFinish();
							}
						});
			}
		});
	}

	/**
	 * The setShared call changes only the local metadata object. Access actually changes through
	 * the inserted permission: type anyone, role reader, link required.
	 */
	private void oneShareCycle(Drive service, String resourceId)
			throws IOException {
		// fetch the file metadata for the picked ID
		File actualFile = service.files().get(resourceId).execute();
		actualFile.setShared(true);

		Permission p = new Permission();
		p.setType("anyone");
		p.setRole("reader");
		p.setWithLink(true);

		service.permissions().insert(resourceId, p).execute();

		final GoogleDriveFileDescriptor linkDescriptor = extractLink(actualFile);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent().putExtra(LINK_DESCRIPTOR_EXTRA,
						linkDescriptor);
				setResult(RESULT_OK, intent);
				safeFinish();
			}
		});
	}

	/**
	 * Prefers the first export link whose MIME key contains "/pdf" and labels it application/pdf.
	 * Example: keys application/pdf and text/plain give the PDF link. With no export links, no PDF
	 * key, or an invalid result, it falls back to the web content link and the file's own MIME
	 * type.
	 */
	private GoogleDriveFileDescriptor extractLink(File actualFile) {
		GoogleDriveFileDescriptor linkDescriptor = null;

		Map<String, String> exportLinks = actualFile.getExportLinks();

		if (null != exportLinks) {
			for (String mimeType : exportLinks.keySet()) {
				if (mimeType.contains("/pdf")) {
					linkDescriptor = new GoogleDriveFileDescriptor(
							actualFile.getTitle(), actualFile.getThumbnailLink(),
							exportLinks.get(mimeType), "application/pdf");
					break;
				}
			}
		}
		if (null == linkDescriptor || !linkDescriptor.isValid()) {
			linkDescriptor = new GoogleDriveFileDescriptor(
					actualFile.getTitle(), actualFile.getThumbnailLink(),
					actualFile.getWebContentLink(), actualFile.getMimeType());
		}
		return linkDescriptor;
	}

	/**
	 * resourceId and service are set when a file is picked and read again by the
	 * REQUEST_GOOGLE_API_AUTHORIZATION case.
	 */
	private String resourceId;
	private Drive service;
	private String accountName;

	/**
	 * Called when the Google API client connection is suspended.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		// Do nothing
	}

    /**
     * Set in onCreate before connecting; onDestroy disconnects only while it is true.
     */
    private boolean shouldBeConnected = false;


    @Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		default:
			Log.wtf(TAG, "Unknown code: " + requestCode);
			break;

		case REQUEST_FILE_OPENER:
			if (resultCode == RESULT_OK) {
				// The picked DriveId arrives in the "response_drive_id" extra; its resource ID is
				// stored so that a retry after authorization can reach the same file.
				DriveId driveId = data
						.getParcelableExtra("response_drive_id");
				resourceId = driveId.getResourceId();
				onFileSelected(resourceId);
			} else {
				safeFinish();
			}
			break;

		case REQUEST_ACCOUNT_PICKER:
			if (resultCode == RESULT_OK) {
				String accountName = data
						.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				createClientAndConnect(accountName);

			} else {
				safeFinish();
			}
			break;

		case REQUEST_GOOGLE_API_AUTHORIZATION:
			// A retry needs the REST client and resource ID from the earlier file selection;
			// without them the activity just finishes.
			if (resultCode == RESULT_OK && service != null
					&& StrUtils.allValid(resourceId)) {
				shareTheFile(service, resourceId);
			} else {
				safeFinish();
			}
			break;

		case RESOLVE_CONNECTION_REQUEST_CODE:
			if (resultCode != RESULT_OK) {
				safeFinish();
			} else {
				// The resolution succeeded, so the same client is connected again, which leads
				// back to onConnected or onConnectionFailed.
				googleApiClient.connect();
			}
			break;
		}
	}

	private void createClientAndConnect(String accountName) {
		createApiClient(accountName);
		googleApiClient.connect();
	}

	/**
	 * Called when the Google API client failed to connect. Starts the
	 * resolution if one is available, otherwise shows the error dialog.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.d(TAG, "Failed : " + result.toString());
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(this,
						RESOLVE_CONNECTION_REQUEST_CODE);
			} catch (IntentSender.SendIntentException e) {
				// Unable to resolve
				Log.d(TAG, "Unresolvable : " + result.toString());
				displayErrorOnPicker();
			}
		} else {
			// With no resolution available, the error dialog is shown, and both its dismissal and
			// its cancellation finish the activity.
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
					result.getErrorCode(), this, 0);
			dialog.setOnDismissListener(new GoogleErrorDialogueListener());
			dialog.setOnCancelListener(new GoogleErrorDialogueListener());
			dialog.show();
		}
	}

	/**
	 * Several paths can end the screen, such as a cancel followed by a dismiss, so finish is
	 * called only if the activity is not already finishing.
	 */
	private void safeFinish() {
		if (!isFinishing()) {
			finish();
		}
	}

    private class GoogleErrorDialogueListener implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {

        private void dismissActivity() {
            safeFinish();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            dismissActivity();

        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            dismissActivity();
        }
    }

	public static final String LINK_DESCRIPTOR_EXTRA = "LinkDescriptorExtra";
}
