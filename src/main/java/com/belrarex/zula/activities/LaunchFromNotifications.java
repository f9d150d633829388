/*
 * Handles a tap on a notification. The activity first makes sure a session token exists, using
 * SessionGuardActivity if needed, and then reads the notifType and notifData extras. If no screen
 * is recorded as active, it stores them in preferences and restarts from LandingActivity.
 * Otherwise it opens OldNotificationsActivity directly. The lifecycle overrides only log before
 * delegating to the superclass.
 */
package com.belrarex.zula.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.activities.login.DataModel;
import com.belrarex.zula.activities.login.LandingActivity;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.utils.logging.LogUtils;
import com.belrarex.zula.utils.type_utils.StrUtils;

public class LaunchFromNotifications extends Activity {
	@Override
	public void onPause() {
		Log.i (Definitions.NOTIF_TAG, "dbg: LaunchFromNotifications.onPause");

		super.onPause();
	}

	@Override
	public void onResume() {
		Log.i (Definitions.NOTIF_TAG, "dbg: LaunchFromNotifications.onResume");

		super.onResume();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.i (Definitions.NOTIF_TAG, "dbg: LaunchFromNotifications.onCreate");

		// Handling runs at once only with a valid token. Otherwise it waits for the guard's reply
		// in onActivityResult, which calls process() on RESULT_OK.
		if (SessionGuardActivity.checkSessionToken(this)) {
			process();
		} else {
			SessionGuardActivity.startGuardActivity(this, SESSION_REQUEST_CODE);
		}
	}

	/**
	 * Both extras must be present and pass StrUtils.allValid before anything is launched. A
	 * missing bundle or value falls straight through to finish().
	 */
	private void process() {
		String notifData = null;
		String notifType = null;
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			if (extras.containsKey("notifData")) {
				notifData = extras.getString("notifData");
			}
			if (extras.containsKey("notifType")) {
				notifType = extras.getString("notifType");
			}

			Log.i (Definitions.NOTIF_TAG, String.format("dbg: got(%s, %s)", notifType, notifData));

			if (StrUtils.allValid(notifData, notifType)) {
				String nowIn = Preferences.getStringPref(this, "nowInScreen" , "");
				Log.i (Definitions.NOTIF_TAG, "dbg: now at state: " + nowIn);

				// An empty "nowInScreen" means no screen is recorded as active. The payload is
				// then parked in preferences and the app restarted from LandingActivity; otherwise
				// it is handled directly.
				if (nowIn.length() == 0) {
					Log.i (Definitions.NOTIF_TAG, "dbg: activate app");

					Preferences.setStringPref(this, "notificationType", notifType);
					Preferences.setStringPref(this, "notificationData", notifData);

					// app is not active, we should restart it, now that we have the data
					Intent myIntent = new Intent(this, LandingActivity.class);
					// CLEAR_TOP with SINGLE_TOP reuses an existing LandingActivity in the task and
					// clears the activities above it, instead of stacking a new instance.
					myIntent.addFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP |
									Intent.FLAG_ACTIVITY_SINGLE_TOP
					);
					startActivity(myIntent);
				} else {
					HandleNotificationFromCommandCenter(this, notifType, notifData);
				}
			}
		}

		// Every path through process() reaches this, including when nothing was launched, so this
		// activity closes immediately after routing.
		finish();
	}

	@Override
	public void onDestroy() {
		Log.i (Definitions.NOTIF_TAG, "dbg: LaunchFromNotifications.onDestroy");
		super.onDestroy();
	}

	/**
	 * onActivityResult matches this code to recognise the session guard's reply.
	 */
	public final static int SESSION_REQUEST_CODE = 10;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SESSION_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				process();
			} else if (resultCode == SessionGuardActivity.RESULT_FAILURE) {
				// A hard failure from the guard also logs the user out before closing. Any other
				// result code only closes.
				new DataModel(this).logout();
				finish();
			} else {
				finish();
			}
		}
	}

	private static void LaunchNotificationsScreen(Activity ctx) {
		Intent intent = new Intent(ctx, OldNotificationsActivity.class);
		intent.putExtra("fromNotification", true);
		intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		ctx.startActivity(intent);
	}

	/**
	 * Both arguments are only logged through LogUtils.sens, and every notification opens the same
	 * notifications screen.
	 */
	public static void HandleNotificationFromCommandCenter (final Activity ctx, String notificationType, String notificationData) {
		LogUtils.sens (Definitions.NOTIF_TAG, String.format("dbg: handle(%s, %s)", notificationType, notificationData));
		LaunchNotificationsScreen (ctx);
	}
}
