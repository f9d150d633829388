package com.belrarex.zula.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.belrarex.zula.R;
import com.belrarex.zula.activities.login.LoginActivity;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.DataKeeper;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.fetcher_methods.FetchSessionToken;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

import java.io.IOException;
import java.io.Serializable;

import org.json.JSONObject;

/*
 * Stand alone activity: does not require any class, so as to simply 
 * make a policy good for all - whose meaning is: user may refuse to
 * supply login credentials (hit 'Back' from the login activity),
 * and this is fine. The calling screen should only ask the screen
 * to authenticate the session token, and then based on results
 * to show the proper user interface.
 */
public class SessionGuardActivity extends Activity {
	/*
	 * Error codes and constants -> public
	 */	
	// Number in milliseconds, token refresh recommended period
	public static final long RECOMMENDED_TOKEN_REFRESH_PERIOD = 4 * 5 * 60 * 60 * 1000;
	/**
	 * Negative and distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so callers can tell a
	 * failed check from a cancelled one.
	 */
	public final static int RESULT_FAILURE = -0xDEAD;
	public static final String REASON_EXTRA = "ReasonExtra";	
	public enum Reason implements Serializable { 
		SERVER,
		USER_REFUSED_LOGIN,
		NETWORK
	}	
	/**
	 * Returns "" when the reason is missing or unknown, or when reading it throws; never null.
	 */
	static String userMessageFromResponse(Intent data) {
		String ans = null;
		try {
			ans = "";
			Reason reason = (Reason) data.getSerializableExtra(REASON_EXTRA);
			if (reason == Reason.NETWORK)
				ans = "There has been a network error, please try again later";
			else if (reason == Reason.SERVER)
				ans = "There has been an authentication error";
			else if (reason == Reason.USER_REFUSED_LOGIN)
				ans = "The application will now leave";
		} catch(Exception ignored) {
		}
		return ans;
	}	
	public static void startGuardActivity(Activity activity, int requestcode) {
		activity.startActivityForResult(new Intent(activity, SessionGuardActivity.class), requestcode);
	}
	/*
	 * We provide some public helper statics
	 */
	public static boolean checkSessionToken(Context context) {
		String token = Session.getInstance().getToken(context);
		// Both a non-empty token and an age under the refresh period are required.
		boolean kosher = StrUtils.allValid(token) && tokenIsYoungEnough(context);
		return kosher;
	}
	private static boolean tokenIsYoungEnough(Context context) {
		// Is session less than 20 hours old?
		long tokenAgeMs = Session.getInstance().getTokenAge(context);
		// The period is 4 * 5 * 60 * 60 * 1000 = 72,000,000 ms; a token exactly that old already
		// fails.
		boolean isOK = tokenAgeMs < RECOMMENDED_TOKEN_REFRESH_PERIOD;
		return isOK;
	}
	/*
	 * Private tools
	 */
	private void showLoginDialogue() {
		SimpleDialogue.show(
				SessionGuardActivity.this, 
				"Error", 
				getString(R.string.failed_to_send), 
				true, 
				new Runnable() {
					public void run() {
						Intent intent = new Intent(SessionGuardActivity.this, LoginActivity.class);
						intent.putExtra("ShowOldBootButtonExtra", false);
						intent.putExtra("RunAsServiceLoginActivityExtra", true);
						// The login result comes back through onActivityResult with
						// LOGIN_SCREEN_ACTIVITY_REQUEST.
						startActivityForResult(intent, LOGIN_SCREEN_ACTIVITY_REQUEST);
					}
				}
			);
	}			
	/*
	 * UI operations
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.busy_waiting_screen);
		TextView textHourGlass = (TextView) findViewById(
					R.id.hourglassText);
		textHourGlass.setText("...Communicating...");
		
		// A usable token finishes at once with RESULT_OK, so the busy screen is shown only while a
		// refresh runs.
		if (checkSessionToken(this)) {
			// Session token appears acceptable
			setResult(Activity.RESULT_OK);
			finish();
		} else {
			// Token missing or too old: fetch a fresh one in the background
			DataKeeper.getInstance().postRefresh(
					SessionGuardActivity.this, 
					"SessionToken",
					new FetchSessionToken(SessionGuardActivity.this), 
					new OnRefreshDoneListener(),
					true
					);
		}
	}
	public static final int LOGIN_SCREEN_ACTIVITY_REQUEST = 0xA;
	public class OnRefreshDoneListener implements DataKeeper.OnRefreshDoneListener {
		@Override
		public void onDone(JSONObject response) {
			TransportResult transportResult = new TransportResult(response);
			if (transportResult.isSuccess()) {
				setResult(Activity.RESULT_OK);
				finish();
			} else if (transportResult.getException() instanceof IOException) {
				Log.d(Definitions.LOG_TAG, "Session fails due to connectivity");
				setResult( 
						RESULT_FAILURE, 
						new Intent().putExtra(
							REASON_EXTRA,
							Reason.NETWORK
						)
					);
				finish();
			} else  if (Session.doesItMeanBadSession(transportResult)) {
				// The dialog is posted to the UI thread because it creates views.
				runOnUiThread(new Runnable() {
					public void run() {
						showLoginDialogue();
					}
				});
			} else {
				// No reply at all is a connectivity failure; any other failed reply a server one.
				setResult(RESULT_FAILURE, new Intent().putExtra(REASON_EXTRA, response == null ? Reason.NETWORK : Reason.SERVER));
				finish();
			}
		}
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if  (requestCode == LOGIN_SCREEN_ACTIVITY_REQUEST) {
			// RESULT_CANCELED from login means the user backed out, reported as
			// USER_REFUSED_LOGIN.
			if (resultCode == Activity.RESULT_OK)
				setResult(Activity.RESULT_OK);
			else if (resultCode == Activity.RESULT_CANCELED) 
				setResult(
						RESULT_FAILURE, 
						new Intent().putExtra(
								REASON_EXTRA,
								Reason.USER_REFUSED_LOGIN
							)
				);
			else {
				// Any FailureReasonExtra other than "Network" is reported as SERVER.
				String reason = data.getStringExtra("FailureReasonExtra");
				setResult(RESULT_FAILURE, 
						new Intent().putExtra(
								REASON_EXTRA, 
								reason.equals("Network") ? 
										Reason.NETWORK : 
											Reason.SERVER
							)
						);
			}
			// Results for other request codes are ignored and leave the activity open.
			finish();
		}
	}
}
