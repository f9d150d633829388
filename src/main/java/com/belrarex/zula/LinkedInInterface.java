/*
 * Runs a three-step LinkedIn OAuth login (request token, user authorization, access token) and
 * keeps what it gets in the app's shared preferences. getOAuthUriSync fetches a request token,
 * saves its secret and returns the authorization URL to open. When the browser comes back to the
 * callback URL, linkedInTokenFromUri checks the returned URI and hands it to
 * parseUriFromAuthentication, which trades the token and verifier for an access token and stores
 * it. The two halves share state only through preferences, so the exchange can run in a different
 * instance from the one that fetched the request token. init must be called first, since every
 * preference access uses the stored context.
 */
package com.belrarex.zula;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthService;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceException;
import com.google.code.linkedinapi.client.oauth.LinkedInOAuthServiceFactory;
import com.google.code.linkedinapi.client.oauth.LinkedInRequestToken;
import com.belrarex.zula.constants.Definitions;

public class LinkedInInterface
{
	/**
	 * Consumer credentials used only in the constructor to build the OAuth service.
	 */
	public static final String	CONSUMER_KEY				= "YOUR_LINKEDIN_CONSUMER_KEY";
	public static final String	CONSUMER_SECRET				= "YOUR_LINKEDIN_CONSUMER_SECRET";

	public static final String	OAUTH_CALLBACK_SCHEME		= "x-oauthflow-linkedin";
	public static final String	OAUTH_CALLBACK_HOST			= "zulaLinkedInCallback";
	public static final String	OAUTH_CALLBACK_URL			= OAUTH_CALLBACK_SCHEME + "://" + OAUTH_CALLBACK_HOST;

	public static final String	OAUTH_QUERY_TOKEN			= "oauth_token";
	public static final String	OAUTH_QUERY_VERIFIER		= "oauth_verifier";
	public static final String	OAUTH_QUERY_PROBLEM			= "oauth_problem";

	/**
	 * Null until init runs; resetToken, parseUriFromAuthentication and getOAuthUriSync all need
	 * it.
	 */
	private Context								context;

	/**
	 * Kept from the last getOAuthUriSync call, but the exchange step rebuilds the request token
	 * from preferences rather than reading this field.
	 */
	LinkedInRequestToken						linkedInRequestToken;
	
	LinkedInOAuthService						oAuthService;
	
	/**
	 * data holds "ok", "Cancelled" or the failure text; success is true only when data is "ok".
	 */
	public class LoginResult
		{
		String data;
		boolean success;
		public LoginResult(String data,boolean success)
			{
			this.data=data;
			this.success=success;
			}
		}
	
	public LinkedInInterface()
		{
		// OAuth
		oAuthService = LinkedInOAuthServiceFactory.getInstance().createLinkedInOAuthService(CONSUMER_KEY, CONSUMER_SECRET);
		}
	
	public void shutdown() 
		{
		}
	
	public void init(Context context)
		{
		this.context = context;
		}
	
	/**
	 * Writes empty strings instead of removing the keys; readers that default to "" see the same
	 * result either way.
	 */
	public void resetToken()
		{
		SharedPreferences settings = context.getSharedPreferences(Preferences.NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(Preferences.KEY_LINKEDIN_TOKEN, "");
		editor.putString(Preferences.KEY_LINKEDIN_SECRET, "");
		editor.putString(Preferences.KEY_LINKEDIN_ID, "");
		editor.putString(Preferences.KEY_LINKEDIN_NAME, "");
		editor.commit();
		}

	public void logout()
		{
		resetToken();
		}
		
	/**
	 * A null URI or one with another scheme counts as "Cancelled". An oauth_problem parameter is
	 * returned as the data. Otherwise the exchange result decides success.
	 */
	public LoginResult linkedInTokenFromUri(Uri uri)
		{
		String rtoken="";
		boolean rsuccess=false;
		
		if (uri == null || !uri.getScheme().equals(OAUTH_CALLBACK_SCHEME))
			{
			rtoken="Cancelled";
			rsuccess=false;
			}
		else
			{
			String problem = uri.getQueryParameter(OAUTH_QUERY_PROBLEM);
			if (problem == null)
				{
				Log.d(Definitions.LOG_TAG, "dbg: *** LinkedIn - Login OK !!! ***");
				// the query holds the OAuth token and verifier, keep them out of the log
				Log.d(Definitions.LOG_TAG, "dbg: *** LinkedIn - " + uri.buildUpon().clearQuery().build().toString());
				rtoken=parseUriFromAuthentication(uri);
				// parseUriFromAuthentication returns "ok" only after the access token is stored;
				// any other string is an error message.
				rsuccess="ok".equals(rtoken);
				}
			else
				{
				Log.d(Definitions.LOG_TAG, String.format("dbg: *** LinkedIn: Appliaction down due OAuth problem: %s ***", problem));
				rtoken=problem;
				rsuccess=false;
				}
			}
		return new LoginResult(rtoken, rsuccess);
		}
	
	public String parseUriFromAuthentication(Uri proccessedUri)
		{
		String rstr="";
		
		// Either parameter may be null if the callback URI lacks it; the values go to the service
		// unchecked.
		String verifier = proccessedUri.getQueryParameter(OAUTH_QUERY_VERIFIER);
		String oauthToken = proccessedUri.getQueryParameter(OAUTH_QUERY_TOKEN);

		// Secret saved by getOAuthUriSync; together with the returned token it recreates the
		// request token the service signed.
		String reqSecret=Preferences.getStringPref(context, Preferences.KEY_LINKEDIN_REQTOKENSECRET, "");
		
		LinkedInAccessToken accessToken;
		try
			{
			LinkedInRequestToken rtoken=new LinkedInRequestToken(oauthToken, reqSecret);
			accessToken = oAuthService.getOAuthAccessToken(rtoken, verifier);
			}
		catch (LinkedInOAuthServiceException linkedInException)
			{
			// Falls back to the exception's class name when the message is null, so callers always
			// get a non-null, non-"ok" string.
			String problem=linkedInException.getMessage();
			if(problem==null)
				problem="LinkedInOAuthServiceException";
			rstr=problem;
			return rstr;
			}
		
		Preferences.setStringPref(context, Preferences.KEY_LINKEDIN_VERIFIER, verifier);
		Preferences.setStringPref(context, Preferences.KEY_LINKEDIN_TOKEN, accessToken.getToken());
		Preferences.setStringPref(context, Preferences.KEY_LINKEDIN_SECRET, accessToken.getTokenSecret());
		
		// The request secret is single-use, so it is cleared once the access token is saved.
		Preferences.setStringPref(context, Preferences.KEY_LINKEDIN_REQTOKENSECRET, "");

		// Stored as milliseconds since the epoch; LinkedInLogin.alreadyLoggedIn compares it to the
		// current time.
		Preferences.setLongPref(context, Preferences.KEY_LINKEDIN_SESSION_DUE_DATE, accessToken.getExpirationTime().getTime());
		
		rstr="ok";
		return rstr;
		}
	
	
	/**
	 * Makes a blocking network call, so callers run it off the UI thread, as LinkedInLogin does on
	 * its looper thread.
	 */
	public String getOAuthUriSync()
		{
		Log.i(Definitions.LOG_TAG, "dbg: AsyncHandleLogin...1");
		linkedInRequestToken = oAuthService.getOAuthRequestToken(OAUTH_CALLBACK_URL);
		// Persisted before the URL is returned, so the secret is in place when the callback
		// arrives.
		Preferences.setStringPref(context, Preferences.KEY_LINKEDIN_REQTOKENSECRET, linkedInRequestToken.getTokenSecret());
		Log.i(Definitions.LOG_TAG, "dbg: AsyncHandleLogin...3");
		return linkedInRequestToken.getAuthorizationUrl();
		}
	}
