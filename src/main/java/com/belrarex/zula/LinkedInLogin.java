/*
 * An activity that logs in to or out of LinkedIn for its caller and reports back through its
 * result intent. onCreate reads the "request" extra and then logs out at once, returns early if a
 * stored token is still valid, or starts the login. Login runs in steps: a background looper
 * thread fetches the authorization URL, the UI thread opens it in WebScreenActivity, and a
 * broadcast receiver waits for the callback URI. That URI is processed on the looper thread, and
 * exitWithResult maps the outcome to a result code. onDestroy releases the receiver and the looper
 * thread.
 */
package com.belrarex.zula;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.belrarex.zula.activities.WebScreenActivity;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.utils.threading.LooperThread;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.util.Date;

public class LinkedInLogin extends Activity
	{
	private LooperThread looperThread;
	/**
	 * Subtracted from the stored expiry, so a token within a day of running out counts as logged
	 * out.
	 */
	private static final long MARGIN_EXPIRATION_TIME = 86400000; //1 Day
	private LinkedInAuthPageReceiver linkedInAuthPageReceiver;
	public static final String REQUEST_LINKEDIN_LOGIN="LILogin";
	public static final String REQUEST_LINKEDIN_LOGOUT="LILogout";
	public static final int LINKED_IN_LOGIN_REQUEST_CODE=1;

	/**
	 * Result code for any outcome other than "ok" or "user_refused". It sits beside RESULT_OK (-1)
	 * and RESULT_CANCELED (0).
	 */
	public static final int ERROR_RESULT=10;


	/**
	 * Created in onCreate and then used from both the UI thread and the looper thread.
	 */
	private LinkedInInterface linkedInInterface=null;
	
	public static final String RESULT_REPLY_EXTRA="result";
	public static final String ACTION_REPLY_EXTRA="action";
	
	public static final String LOGIN_REQUEST="login";
	public static final String LOGIN_ONLY_IF_NECESSARY="loginOnlyIfNecessary";
	
	public static final String CALLED_FROM_LOGIN_MANAGER_REPLY_EXTRA="calledFromLoginManager";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
		{
		Log.d(Definitions.LOG_TAG, "dbg: onCreate(LinkedInLogin)");
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.popup_linkedin_login);

		// With no "request" extra, these defaults give a full login.
		boolean login=true;
		boolean loginOnlyIfNecessary=false;
		
		String request = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null)
			{
			request = extras.getString("request");
			}
		if(request != null)
			{
			if(request.equalsIgnoreCase("logout"))
				login=false;
			}

		// For a request that passes this check, login stays on only for exactly "login" or
		// "loginOnlyIfNecessary". Any other value, such as "logout" or "Login", leads to logout.
		if(StrUtils.allValid(request))
			{
			login=request.equals(LOGIN_REQUEST);
			loginOnlyIfNecessary=request.equals(LOGIN_ONLY_IF_NECESSARY);
			
			if(!(login || loginOnlyIfNecessary))
				{
				login=false;
				}
			else
				{
				login=true;
				}
			}
		

		looperThread = new LooperThread("Linked in thread");
		
		if(linkedInInterface==null)
			{
			linkedInInterface = new LinkedInInterface();
			linkedInInterface.init(this);
			}
		
		if(login)
			{
			boolean alreadyLoggedin=false;
			// Only loginOnlyIfNecessary looks at the stored token; plain "login" always goes
			// through the web flow.
			if(loginOnlyIfNecessary)
				alreadyLoggedin=alreadyLoggedIn();
			if(alreadyLoggedin)
				{//already logged in
				exitWithResult(REQUEST_LINKEDIN_LOGIN, "ok");
				}
			else
				{//login / login necessary
				// The receiver is registered before the flow starts so it is listening when the
				// callback broadcast arrives.
				createReceiver();
				loginSequence();
				}
			}
		else
			{//logout
			linkedInInterface.logout();
			exitWithResult(REQUEST_LINKEDIN_LOGOUT, "ok");
			}
		}
	
	/**
	 * Example: with an expiry 36 hours ahead, 36h minus the 24h margin is still in the future, so
	 * the user counts as logged in. At 12 hours ahead, or with the default 0, the check fails.
	 */
	private boolean alreadyLoggedIn()
		{
		boolean rb=false;
		String token = Preferences.getStringPref(this, Preferences.KEY_LINKEDIN_TOKEN, "");
		String secret = Preferences.getStringPref(this, Preferences.KEY_LINKEDIN_SECRET, "");
		long dueDate = Preferences.getLongPref(this, Preferences.KEY_LINKEDIN_SESSION_DUE_DATE, 0);

		if(StrUtils.allValid(token, secret) && dueDate-MARGIN_EXPIRATION_TIME > (new Date()).getTime())
			rb=true;//success
		
		return rb;
		}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data)
		{
		super.onActivityResult(requestCode, resultCode, data);
		// Only a cancelled web screen ends the activity here. Any other result leaves it waiting
		// for the callback broadcast.
		if (resultCode == RESULT_CANCELED)
			{
			setResult(RESULT_CANCELED);
			
			finish();
			}
		}

	@Override
	protected void onDestroy()
		{
		super.onDestroy();
		// removeReceiver's null check makes this harmless on the logout path, where no receiver
		// was created.
		removeReceiver();
		if (looperThread != null)
			looperThread.shutdown();
		}

	/**
	 * Clears the stored LinkedIn credentials without starting the activity.
	 */
	public static void explicitLogout(Context context)
		{
		LinkedInInterface linkedInIterfaceInstance = new LinkedInInterface();
		linkedInIterfaceInstance.init(context);
		linkedInIterfaceInstance.logout();
		}

	private class LinkedInAuthPageReceiver extends BroadcastReceiver
		{

		@Override
		public void onReceive(Context context, Intent intent)
			{
			onAuthenticationWebpageReply(intent);
			}
		}

	/**
	 * Replaces any earlier receiver. The filter matches SENDTO broadcasts whose data URI has the
	 * callback scheme and host used in OAUTH_CALLBACK_URL.
	 */
	private void createReceiver()
		{
		if (linkedInAuthPageReceiver != null)
			removeReceiver();

		IntentFilter filter = new IntentFilter("android.intent.action.SENDTO");
		filter.addDataScheme(LinkedInInterface.OAUTH_CALLBACK_SCHEME);
		filter.addDataAuthority(LinkedInInterface.OAUTH_CALLBACK_HOST, null);

		linkedInAuthPageReceiver = new LinkedInAuthPageReceiver();
		// Only a sender holding the app's own signature permission reaches the receiver.
		registerReceiver(linkedInAuthPageReceiver, filter, getPackageName() + ".permission.OAUTH_CALLBACK", null);
		}

	private void removeReceiver()
		{
		if (linkedInAuthPageReceiver != null)
			{
			unregisterReceiver(linkedInAuthPageReceiver);
			linkedInAuthPageReceiver = null;
			}
		}

	private void loginSequence()
		{
		// The network request runs on the looper thread, and the web screen launch is posted back
		// to the UI thread.
		looperThread.post(new Runnable()
			{
			@Override
			public void run()
				{
				boolean success = false;

				try
					{
					final String loginUri=linkedInInterface.getOAuthUriSync();
					if (loginUri != null)
						{
						runOnUiThread(new Runnable()
							{
							@Override
							public void run()
								{
								startLinkedInAuthenticator(loginUri);
								}
							});
						success = true;
						}
					}
				catch (Exception e)
					{
					}
				// An exception or a null URL ends the activity as cancelled, with no result
				// extras.
				if (!success)
					{
					setResult(RESULT_CANCELED);
					finish();
					}
				}
			});
		}

	public void startLinkedInAuthenticator(String uri)
		{
		Log.d(Definitions.LOG_TAG,"dbg: launchExternalBrowserForLogin: "+uri);
		Intent webLaunchIntent =new Intent(this,WebScreenActivity.class);
		// With NO_HISTORY the web screen leaves the back stack once the user moves away from it.
		webLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		webLaunchIntent.putExtra("Url", uri);
		webLaunchIntent.putExtra("WindowTitle", getString(R.string.linkedin_login));
		webLaunchIntent.putExtra("MinimalisticLayout", true);
		startActivityForResult(webLaunchIntent, LINKED_IN_LOGIN_REQUEST_CODE);
		}

	private void onAuthenticationWebpageReply(final Intent intent)
		{
		looperThread.post(new Runnable()
			{
			@Override
			public void run()
				{
				// The callback URI arrives as the intent's data; linkedInTokenFromUri treats a
				// null URI as a cancel.
				final LinkedInInterface.LoginResult loginResult = linkedInInterface.linkedInTokenFromUri(intent.getData());
				runOnUiThread(new Runnable()
				{
				@Override
				public void run()
					{
					exitWithResult(REQUEST_LINKEDIN_LOGIN, loginResult.data);
					// Runs after the result is set, because no further work is posted to the
					// thread.
					looperThread.shutdown();					
					}
				});
				}
			});
		}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
		{
		// Swallows the Menu key so no options menu opens over the popup.
		if(keyCode == KeyEvent.KEYCODE_MENU)
			return true;
		return super.onKeyDown(keyCode, event);
		}

	/**
	 * Adds the extras to the launching intent and returns it. "user_refused" gives
	 * RESULT_CANCELED, "ok" gives RESULT_OK, and any other text, such as "Cancelled", gives
	 * ERROR_RESULT (10).
	 */
	public void exitWithResult(String action,String result)
		{
		Intent resultIntent = getIntent();
		resultIntent.putExtra(ACTION_REPLY_EXTRA, action);
		resultIntent.putExtra(RESULT_REPLY_EXTRA, result);
		resultIntent.putExtra(CALLED_FROM_LOGIN_MANAGER_REPLY_EXTRA, true);
		if(result.equals("user_refused"))
				setResult(RESULT_CANCELED,resultIntent);
		else if(result.equals("ok"))
				setResult(RESULT_OK,resultIntent);
			else
				setResult(ERROR_RESULT,resultIntent);
			
		finish();
		}
	}
