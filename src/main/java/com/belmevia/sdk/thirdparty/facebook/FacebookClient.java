/*
 * Wraps one Facebook SDK session and turns its asynchronous Graph requests into blocking calls. A
 * blocking method raises one of the SimpleLock fields, passes a listener to the
 * AsyncFacebookRunner, then waits up to 15000 ms for that listener's finally block to lower the
 * lock. The user profile is cached in a field and supplies the registration data, while a feed
 * post reads its outcome from the listener object after the wait.
 */
package com.belmevia.sdk.thirdparty.facebook;

import android.os.Bundle;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.lib.util.RandomUtil;
import com.belmevia.sdk.lib.util.text.RandomString;
import com.belmevia.sdk.lib.util.text.StringUtils;
import com.belmevia.sdk.pub.common.SCRegistrationData;
import com.belmevia.sdk.pub.util.SimpleLock;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookClient {
	private static String appId = "YOUR_FACEBOOK_APP_ID";
	private final Facebook facebook;
	private final AsyncFacebookRunner runner;
	private JSONObject profile;
	private final SimpleLock profileLock = new SimpleLock(true);
	private final SimpleLock registrationLock = new SimpleLock(true);
	private final SimpleLock feedLock = new SimpleLock(true);
	


	public FacebookClient() {
		facebook = new Facebook(appId);
		runner = new AsyncFacebookRunner(facebook);
	}

	public final Facebook getFacebook(){
		return this.facebook;
	}
	
	public final String getAccessToken(){
		return this.facebook.getAccessToken();
	}

	/**
	 * An expiry of 0 means no expiry: a token with expires 0 is always valid, one with a positive
	 * expiry only until that epoch millisecond.
	 */
	public final boolean isSessionValid() {
		return getFacebook().getAccessToken() != null
				&& (System.currentTimeMillis() < getFacebook().getAccessExpires()
				|| getFacebook().getAccessExpires() == 0);
	}

	public final SCRegistrationData getRegistrationData(){
		// Each replace draws its own digit, so every 'l' gets one digit and every 'I' another, or
		// the same one by chance.
		String password = RandomString.next(6).replace("l", RandomUtil.nextInt(10)+"").replace("I", RandomUtil.nextInt(10)+"");
		return new SCRegistrationData(getProfileField("first_name"), getProfileField("last_name"), null, getProfileField("email"), password, null, getProfileField("id"));
	}
	
	public final JSONObject getProfile() {
		// Only a null cache sends a request, so a failed or timed-out fetch is retried on the next
		// call, while a loaded profile is never refreshed.
		if(profile == null) {
			profileLock.setValue(true);
			runner.request("me", new ProfileListener());
			// Failures routed to the inherited error callbacks never lower profileLock, so they
			// block for the full 15000 ms and return null.
			profileLock.waitUntilFalse(15000);
		}
		return profile;
	}		
	
	private String getProfileField(String fieldName){
		String ret = null;
		JSONObject profile = getProfile();
		try {
			ret = profile != null ? profile.getString(fieldName) : null;
		}
		catch (Exception e){
			ret = null;
			e.printStackTrace();
		}
		return ret;
	}


	
		
	
	public final class ProfileListener extends FacebookErrorListener {

		@Override
		public void onComplete(String response, Object state) {
			try {
				// Cleared first so a failed parse leaves the cache null.
				profile = null;
				Ln.d("fc_fb", "Response: %s", response.toString());
				profile = Util.parseJson(response);
			} catch (JSONException e) {
				Ln.w("fc_fb", "JSON Error in response");
			} catch (FacebookError e) {
				Ln.w("fc_fb", "Facebook Error: %s", e.getMessage());
			}
			finally {
				profileLock.setValue(false);
			}
		}
	

	}
	
	
	public final class FeedListener extends FacebookErrorListener {
		public JSONObject response;
		public int errorCode = 0;
		
		
		@Override
		public void onComplete(String response, Object state) {
			Ln.d("fc_fb", "Feed user completed - %s", response);
			try {
				this.response = Util.parseJson(response);
			} catch (FacebookError e) {
				e.printStackTrace();
				errorCode = e.getErrorCode();
			} catch (JSONException e) {
				e.printStackTrace();
				errorCode = -1;
			}
			finally {
				// release the waiting caller only after the result is stored
				feedLock.setValue(false);
			}
		}

	}
	
	/**
	 * Returns -2 for an empty userId, 0 on success, the Facebook error code, or -1 for an
	 * unparsable response or when no response arrives within 15000 ms.
	 */
	public final int postFeed(String userId, final Bundle params){
		int err;
		if(StringUtils.isEmpty(userId))
			return -2;
		String path = userId + "/feed";
				
		Ln.d("fc_fb", "feedUser() - " + userId);		
		// Raised before the request is sent, so a fast callback cannot lower it before the wait
		// begins.
		feedLock.setValue(true);		
		FeedListener l = new FeedListener();
		runner.request(path, params, "POST", l, null);
		
		feedLock.waitUntilFalse(15000);		
		
		err = l.errorCode;
		// errorCode stays 0 after a timeout or an inherited error callback, and the missing
		// response turns that case into -1.
		if(err == 0 && l.response == null)
			err = -1;
		
		return err;
	}	
	
	
}
