/*
 * Runs Google sign-in, sign-out or a user-info refresh behind a busy screen, chosen by the int
 * extra REQUEST_EXTRA, and finishes with a result code for its caller. Login picks or reuses the
 * stored account, then fetches an OAuth token on a JobManager worker (Phase1Login, or Phase2Login
 * after the consent screen), and AfterLoginPhase stores the token on the UI thread and finishes.
 * onActivityResult joins the flow: an account pick or an approved consent restarts the token
 * fetch, while any non-OK result finishes at once. The accountName field carries the chosen
 * account from the UI thread to the worker, so it is set before each job is submitted.
 */
package com.belrarex.zula.activities;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.ShShGeneralUtils;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.constants.Login;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.utils.GoogleUtils;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.FlatDialogue;
import com.belrarex.zula.utils.ui_utils.ImageViewUtils;

import java.io.IOException;

public class GoogleLoginActivity extends Activity{
	
	/**
	 * Account the token workers use; filled from the googleAccount preference or from the picker
	 * result before startGoogleLogin runs.
	 */
	private String accountName = null;

	/**
	 * Result code sent back when no token was obtained; it differs from RESULT_OK (-1) and
	 * RESULT_CANCELED (0), so callers can tell a failed login from a plain cancel.
	 */
	private static final int RESULT_NO_TOKEN = -10;
	
	public static final int APP_REQUEST_CODE_SELECT_ACCOUNT = 1;
	public static final int APP_REQUEST_ASK_USER_PERMISSION = 2;
	public static final int APP_REQUEST_RESOLVE_GOOGLE_LIBS = 3;
	
	public static final String REQUEST_EXTRA = "RequestType";
	public static final String RESPONSE_TOKEN_EXTRA = "ResponseToken";
	
	/**
	 * Values read from REQUEST_EXTRA in onCreate; any other value, including the default 0 when
	 * the extra is missing, starts no action.
	 */
	public static final int REQUEST_TYPE_GOOGLE_LOGOUT = 20;
	public static final int REQUEST_TYPE_GOOGLE_LOGIN = 21;
	public static final int REQUEST_TYPE_GOOGLE_UPDATE_USER_INFO = 22;
	
	private static final String GOOGLE_SCOPE = "oauth2:https://www.google.com/m8/feeds";
	private static final String USERINFO_SCOPE = "https://www.googleapis.com/auth/userinfo.profile";
	/**
	 * Both scopes are joined by a single space into the one scope string that
	 * GoogleAuthUtil.getToken takes, and the oauth2: prefix of the first covers the whole string.
	 */
	private static final String SCOPES = GOOGLE_SCOPE + " " + USERINFO_SCOPE;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.busy_waiting_screen);
		
		Intent intent = this.getIntent();
		int requestType = intent.getIntExtra(REQUEST_EXTRA, 0);
		
		if(requestType == REQUEST_TYPE_GOOGLE_LOGIN)		
		{		
			this.login();
		}
		else
		if(requestType == REQUEST_TYPE_GOOGLE_LOGOUT)		
		{		
			this.logout();
		}
		else
		if(requestType == REQUEST_TYPE_GOOGLE_UPDATE_USER_INFO)
		{
			// A refresh needs no token request here, so the activity finishes right after handing
			// the work to GoogleUtils.
			GoogleUtils.updateUserInfo(this.getApplicationContext());
			this.finish();
		}
	}

	@Override
	protected void onPause() {

		// Stops the hourglass while the activity is hidden; onResume restarts it, so the busy
		// screen animates only while visible.
		ImageView imageView = (ImageView) findViewById(R.id.hourglassImage);
		ImageViewUtils.stopHourglassAnimation(imageView);
		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
		ImageView imageView = (ImageView) findViewById(R.id.hourglassImage);
		ImageViewUtils.startHourglassAnimation(imageView);
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
        // Only OK results continue the flow; any other result code, for any request, ends the
        // activity in the else branch.
        if (resultCode == RESULT_OK) {
            if (requestCode == APP_REQUEST_CODE_SELECT_ACCOUNT){
                // Receiving a result from the AccountPicker

            	accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                // Remembering the pick lets the next login skip the account picker.
                Preferences.setStringPref(this, "googleAccount", accountName);
                Log.d(Definitions.LOG_TAG    , "selected: " + accountName); 
                this.startGoogleLogin(false);
            } 
            else
            if (requestCode == APP_REQUEST_ASK_USER_PERMISSION) 
            {

           	 	// User responded to confirmation dialog, try to proceed
                Log.d(Definitions.LOG_TAG    , "user returned ok"); 
                // true selects Phase2Login, which does not reopen the consent screen, so a second
                // refusal ends with no token rather than looping.
                this.startGoogleLogin(true);
            }
        }   		
        else
        {
        	// Not OK: finish, reporting RESULT_NO_TOKEN when no stored token exists
        	String googleToken = Preferences.getStringPref(this, "googleToken", "");
        	String userToken = Preferences.getStringPref(this, "userToken", "");
        	// Example: with both tokens stored, StrUtils.allValid passes and the caller gets
        	// RESULT_CANCELED and keeps its earlier login; if either is not valid, it gets
        	// RESULT_NO_TOKEN.
        	int returnCode = StrUtils.allValid(googleToken, userToken) ? RESULT_CANCELED : RESULT_NO_TOKEN;
        	this.setResult(returnCode);
        	this.finish();
        }
	}
	
	public void login()
	{
		Log.i(Definitions.LOG_TAG, String.format("dbg: G+ logging in..."));
		
		// Without a connection only the dialogue is shown, and no token request starts.
		if(!ShShGeneralUtils.IsInternetConnected(this))
		{
			FlatDialogue.show(this, R.string.error_no_internet);
		}
		else
        if(GoogleUtils.checkForGooglePlayServices(this))
        {
			accountName = Preferences.getStringPref(this, "googleAccount", "");		
			if(!StrUtils.isValid(accountName))
			{
				// no stored account, let the user pick one
				Session.getInstance().cleanLocalTokenRegister(this);
			    // The picker lists only accounts of type com.google; its answer comes back in
			    // onActivityResult under APP_REQUEST_CODE_SELECT_ACCOUNT.
			    Intent i = AccountPicker.newChooseAccountIntent(null,null,new String[] {"com.google"}, false, null, null, null, null);       
			    startActivityForResult(i, APP_REQUEST_CODE_SELECT_ACCOUNT);
			}
			else
			{
				this.startGoogleLogin(false);
			}
        }
        else
        {
        	this.suggestGoingToGooglePlayForGooglePlayServices();
        }
	}
	
	/**
	 * First token attempt, run on the worker thread: when the account needs consent it hands off
	 * to the consent screen and returns without posting a result, and every other outcome posts
	 * AfterLoginPhase.
	 */
	private class Phase1Login implements Runnable
	{
		@Override
		public void run() {

			String token = null;
		     try {

			     token = GoogleAuthUtil.getToken(GoogleLoginActivity.this, accountName, SCOPES); 
			     Log.d(Definitions.LOG_TAG, "token received"); 
			  } 
			  catch (UserRecoverableAuthException userAuthEx) 
			  {
				  // Start the user recoverable action using the intent returned by
				  // getIntent()
				  Log.d(Definitions.LOG_TAG, "UserRecoverableAuthException: " + userAuthEx.getMessage());
				  Intent mIntent = userAuthEx.getIntent();
			      // The consent screen's answer comes back in onActivityResult. Every other failure
			      // leaves token null, and the activity finishes with RESULT_NO_TOKEN.
			      if (mIntent != null) 
			      {			          
					  startActivityForResult(mIntent, APP_REQUEST_ASK_USER_PERMISSION);
					  return;
			      }
			  } 
			  catch (IllegalArgumentException ia_e) {
				  Log.d(Definitions.LOG_TAG, "IllegalArgumentException: " + ia_e.getMessage());
				} catch (IOException e) {
				  Log.d(Definitions.LOG_TAG, "IOException: " + e.getMessage());
				} catch (GoogleAuthException e) {
				  Log.d(Definitions.LOG_TAG, "GoogleAuthException: " + e.getMessage());
			      
			     }  
			  
			  // AfterLoginPhase touches views and preferences, so it is posted to the UI thread
			  // instead of running here.
			  GoogleLoginActivity.this.runOnUiThread(new AfterLoginPhase(token)); 
		}		
		
	}
	
	/**
	 * Retry after the user approved consent; it matches Phase1Login except that a
	 * UserRecoverableAuthException is only logged and leaves the token null.
	 */
	private class Phase2Login implements Runnable
	{
		@Override
		public void run() {

			String token = null;
		     try {
		     
			     token = GoogleAuthUtil.getToken(GoogleLoginActivity.this, accountName, SCOPES); 
	     		 Log.d(Definitions.LOG_TAG, "token received");
	     		 
				  } catch (UserRecoverableAuthException userAuthEx) {
				  Log.d(Definitions.LOG_TAG, "UserRecoverableAuthException: " + userAuthEx.getMessage());
			      } 		
			  catch (IllegalArgumentException ia_e) {
				  Log.d(Definitions.LOG_TAG, "IllegalArgumentException: " + ia_e.getMessage());
				} catch (IOException e) {
				  Log.d(Definitions.LOG_TAG, "IOException: " + e.getMessage());
				} catch (GoogleAuthException e) {
				  Log.d(Definitions.LOG_TAG, "GoogleAuthException: " + e.getMessage());
			      
			     }  
			  
			  GoogleLoginActivity.this.runOnUiThread(new AfterLoginPhase(token));
			  
		}		
	}
	 
	/**
	 * Shows the busy message on the UI thread, then runs the chosen phase on a new JobManager's
	 * worker so that the blocking getToken call stays off the UI thread.
	 */
	private void startGoogleLogin(boolean permissionPhase)
	{
		this.hourglass(true,this.getString(R.string.logging_in));
		JobManager jobManager = new JobManager();
		jobManager.submit(permissionPhase ? new Phase2Login() : new Phase1Login());		
	}
	
	/**
	 * Final step on the UI thread for both phases; a null token means failure.
	 */
	private class AfterLoginPhase implements Runnable
	{
		private final String token;
		
		
		public AfterLoginPhase(String token)
		{
			this.token = token;
		}
		
		@Override
		public void run() {

			if(token != null)
			{

				Preferences.setStringPref(GoogleLoginActivity.this, "googleToken", token);
				// The Google token is also stored as the general userToken; onActivityResult
				// checks both keys to choose between RESULT_CANCELED and RESULT_NO_TOKEN.
				Preferences.setStringPref(GoogleLoginActivity.this, "userToken", token);
				Preferences.setIntPref(GoogleLoginActivity.this, "lastLoggedAs", Login.LOGGED_IN_USING_GOOGLE); 
				GoogleUtils.updateUserInfo(GoogleLoginActivity.this.getApplicationContext());
			}
			
			GoogleLoginActivity.this.hourglass(false,"");

			Intent resultIntent = new Intent();
			// The extra is put even when it is null, so callers read RESPONSE_TOKEN_EXTRA together
			// with the result code.
			resultIntent.putExtra(RESPONSE_TOKEN_EXTRA, token);
			GoogleLoginActivity.this.setResult(token != null ? RESULT_OK : RESULT_NO_TOKEN, resultIntent);
			GoogleLoginActivity.this.finish();
		}
	}

	/**
	 * Invalidates the stored token through GoogleAuthUtil, then clears the account, both tokens
	 * and lastLoggedAs, so the next login() opens the account picker again.
	 */
	private void logout()
	{
		Log.i(Definitions.LOG_TAG, String.format("dbg: G+ logging out..."));
		
		// When offline, nothing is invalidated or cleared; only the dialogue is shown.
		if(!ShShGeneralUtils.IsInternetConnected(this))
		{
			FlatDialogue.show(this, R.string.toast_no_internet);
		}
		else		
		{
			String oldToken = Preferences.getStringPref(this, "googleToken", "");
			this.hourglass(true,this.getString(R.string.logging_out));			
			
			GoogleAuthUtil.invalidateToken(this, oldToken);
			
			//logout from G+
	        Preferences.setIntPref(this, "lastLoggedAs", Login.N_A); 
	        Preferences.setStringPref(this, "googleAccount", "");
			Preferences.setStringPref(this, "googleToken", "");    		
    		Preferences.setStringPref(this, "userToken", "");
    		
            this.hourglass(false,"");
    		
    		this.finish();
		}		
	}

	private void suggestGoingToGooglePlayForGooglePlayServices() {

		if(!this.alreadyDone)
		{
			this.alreadyDone = true;
			
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        
	        builder.setTitle("Google Play Services missing");
	        builder.setMessage("Tap OK to install it. OR cancel to give up notifications");
	        
	        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialogInterface, int i) {
	                dialogInterface.dismiss();
	                
	                // Tries the store app's market scheme first; a device with no handler for it
	                // throws ActivityNotFoundException, and the web store page is opened instead.
	                try {
	                    launchGms("market://details?id=");
	                } catch (ActivityNotFoundException e) {
	                    launchGms("http://play.google.com/store/apps/details?id=");
	                }
	            }

	            private void launchGms(String linkPrefix) {
	                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
	                        .parse(linkPrefix
	                                + "com.google.android.gms"));
	                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
	                        | Intent.FLAG_ACTIVITY_NEW_TASK);
	                GoogleLoginActivity.this.startActivity(intent);
	            }
	        });
	        
	        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

	            @Override
	            public void onClick(DialogInterface dialogInterface, int i) {
	                dialogInterface.dismiss();
	            }
	        });
	        
	        AlertDialog dialog = builder.create();
	        dialog.show();
		}
		
	}

	/**
	 * Set by the first suggestion dialogue and never reset, so the dialogue appears at most once
	 * per activity instance.
	 */
	private boolean alreadyDone = false;
		
	/**
	 * Starts or stops the hourglass and shows the message beside it; callers pass an empty message
	 * when hiding it.
	 */
	private void hourglass(boolean show, String message) {
		
		ImageView imageView = (ImageView) findViewById(R.id.hourglassImage);
		if(show)
		{
			ImageViewUtils.startHourglassAnimation(imageView);
		}
		else
		{
			ImageViewUtils.stopHourglassAnimation(imageView);
		}
		
		TextView hourglassText = (TextView) findViewById(R.id.hourglassText);
		hourglassText.setText(message);
		
	}
}
