package com.belmevia.sdk.pub.client;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.lib.prefs.GlobalPrefs;
import com.belmevia.sdk.lib.util.text.StringUtils;

/**
 * One shared instance. Every method synchronizes on it, so reads and rewrites of the stored
 * session by this class never interleave.
 */
public class C2CallSessionHandler {
	private static final C2CallSessionHandler __instance = new C2CallSessionHandler();

	/**
	 * Get an instance of the C2CallSessionHandler class
	 * @return
	 */
	public static C2CallSessionHandler instance(){
		return __instance;
	}

	/**
	 * Save C2Call session for the given user.
	 * 
	 * @param usernam of the user
	 * @param apiResponse the session data
	 * @return true when the session was successfully saved
	 */
	public synchronized boolean saveSession(String usernam, APIResponse apiResponse) {
		Ln.d("fc_tmp", "C2CallSessionHandler.saveSession()...");
		try {
			if(StringUtils.isNullOrEmpty(usernam) || apiResponse == null) {
				return false;
			}

			// 1000 * 60 * 150 = 9,000,000 ms, which fits in an int.
			final long expires = System.currentTimeMillis() + (1000 *60 * 150); // 150 minutes
			final C2CallSession session = new C2CallSession(apiResponse, usernam, expires);
			final String			xml = session.toString();
			// An empty XML is not stored, and false is returned.
			if(!StringUtils.isNullOrEmpty(xml)) {
				GlobalPrefs.instance().putString("sc_c2call_session", xml);
			}
			else {
				return false;
			}
			Ln.d("fc_tmp", "C2CallSessionHandler.saveSession() - done: \n\t%s", usernam);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Return the saved ApiResponse (if available).
	 *  
	 * @return {@link APIResponse}
	 * @see #getSavedSession
	 * 
	 */
	public synchronized APIResponse getSavedApiResponse() {
		final C2CallSession session = getSavedSession();
		return session != null ? session.getApiResponse() : null;
	}
	
	
	/**
	 * Return the saved session {@link C2CallSession} (if available)
	 * Saved session containts an ApiResponse {@link APIResponse},
	 * with the c2call session data for the certain user.
	 * 
	 * @return {@link C2CallSession}
	 * @see #saveSession
	 * 
	 */
	public synchronized C2CallSession getSavedSession() {
		// The whole session is stored as one XML string under "sc_c2call_session" and is re-parsed
		// on every call.
		final String xml = GlobalPrefs.instance().getString("sc_c2call_session", null);
		if(!StringUtils.isNullOrEmpty(xml)) {
			return C2CallSession.fromXml(xml);
		}
		
		return null;
	}

	/**
	 * Return the stored C2Call sessionId.
	 * 
	 * @return sessionId as String
	 */
	public synchronized String getSessionKey() {
		final APIResponse apiResponse = getSavedApiResponse();
		return apiResponse != null ? apiResponse.getSessionId() : null;
	}

	/**
	 * Load previously saved APIResponse. 
	 * The APIResponse is loaded only if it was saved for the given username.
	 * Otherwise it must be invalidated.
	 * 
	 * @param usernam in which the apiResponse was saved
	 * 
	 * @return APIResponse {@link APIResponse}
	 */
	public synchronized APIResponse loadSession(final String usernam) {
		Ln.d("fc_tmp", "C2CallSessionHandler.loadSession()...");
		final C2CallSession	session = getSavedSession();
		if(session == null) {
			Ln.d("fc_tmp", "C2CallSessionHandler.loadSession()... no saved session found -> return null");
			return null;
		}

		APIResponse apiResponse = session.getApiResponse();
		
		Ln.d("fc_tmp", "C2CallSessionHandler.loadSession()... - loaded saved session for user: %s", usernam);
		try {
			// A null username throws here; the catch then returns null without invalidating the
			// stored data.
			if(isSessionValid() && usernam.equals(session.getUser())){
				Ln.d("fc_tmp", "C2CallSessionHandler.loadSession()... done.");
			}
			else {
				Ln.e("fc_tmp", "C2CallSessionHandler.loadSession() - session is not valid for this user -> invalidate saved data!");
				// A session saved for another user, or an expired one, clears both the session and
				// the user XML.
				invalidateSession();
				apiResponse = null;
			}
		} catch (Exception e) {
			apiResponse = null;
			e.printStackTrace();
		}
		
		return apiResponse;
	}
	
	/**
	 * Save a User-XML
	 * UserXml represents a User-Object serialized in xml.
	 * C2CallSessionHandler stores the last user xml
	 * in the persistent storage. An empty xml removes
	 * the stored one.
	 *
	 * @param userXml String - xml representing a user
	 * @return true
	 */
	public synchronized boolean saveUserXml(String userXml) {
		Ln.d("fc_tmp", "C2CallSessionHandler.saveUserXml()... xml: %s", userXml);
		try {
			if(StringUtils.isNullOrEmpty(userXml)) {
				GlobalPrefs.instance().remove("sc_c2call_user_xml");
			}
			else {
				GlobalPrefs.instance().putString("sc_c2call_user_xml", userXml);
			}
			Ln.d("fc_tmp", "C2CallSessionHandler.saveUserXml()... done.");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return true;
	}

	/**
	 * Return stored User-XML.
	 * 
	 * User-Xml is returned only if the saved session is valid,
	 * otherwise the session is invalidated.
	 * 
	 * @return user xml string
	 */
	public synchronized String loadUserXml() {
		Ln.d("fc_tmp", "C2CallSessionHandler.loadUserXml()...");
		try {
			// An invalid session clears both stored keys, and null is returned.
			if(!isSessionValid()) {
				Ln.e("fc_tmp", "C2CallSessionHandler.loadUserXml() - session is invalid!");
				invalidateSession();
			}
			else {
				final String xml = GlobalPrefs.instance().getString("sc_c2call_user_xml", null);
				Ln.d("fc_tmp", "C2CallSessionHandler.loadUserXml() - userxml: %s", xml);
				return xml;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	public synchronized boolean isSessionValid() {
		boolean b = false;
		
		C2CallSession session = getSavedSession();
		if(session == null || session.getApiResponse() == null) {
			Ln.d("fc_tmp", "C2CallSessionHandler.isSessionValid() - saved session is null -> false");
			return false;
		}
		
		long expires = session.getExpires();
		String awstoken = session.getAwsToken();
		
		// Both checks load and parse the stored session again.
		b = isC2CallSessionValid() && isAwsSessionValid();
		
		Ln.d("fc_tmp", "C2CallSessionHandler.isSessionValid() - current time: %d, c2callExpire: %d, awsExpire: %d, awsToken: %s -> valid: %b", 
					System.currentTimeMillis(), expires, expires, StringUtils.isNullOrEmpty(awstoken) ? "<empty>" : "<hidden>", b);
		
		return b;
	}

	/**
	 * Uses the same stored expiry as the C2Call check, and also needs a non-empty AWSToken info.
	 */
	public synchronized boolean isAwsSessionValid() {
		boolean b = false;
		final C2CallSession session = getSavedSession();
		if(session == null || session.getApiResponse() == null) {
			b = false;
		}
		else {
			final long expires = session.getExpires();
			final String awstoken = session.getAwsToken();
			b = expires > 0 && expires > System.currentTimeMillis() + 30000L && !StringUtils.isNullOrEmpty(awstoken);
		}
		
		return b;
	}

	public synchronized boolean isC2CallSessionValid() {
		boolean b = false;
		final C2CallSession session = getSavedSession();
		if(session == null || session.getApiResponse() == null) {
			b = false;
		}
		else {
			final long expires = session.getExpires();
			// Expires 30 s early: saved at T, valid only while now < T + 9,000,000 - 30,000, which
			// is 149.5 minutes.
			b = expires > 0 && expires > System.currentTimeMillis() + 30000L;
		}
		
		return b;
		
	}
	
	/**
	 * Only the expiry is moved to now + 150 minutes; the stored response and user are kept.
	 */
	public synchronized void renewC2CallSession() {
		final C2CallSession session = getSavedSession();
		if(session == null || session.getApiResponse() == null) {
			Ln.w("fc_tmp", "* * * Warning: C2CallSessionHandler.renewC2CallSession()... - no saved session found.");
		}
		else {
			session.setExpires(System.currentTimeMillis() + 1000 * 60 * 150);
			final String xml = session.toString();
			GlobalPrefs.instance().putString("sc_c2call_session", xml);
		}
	}
	
	/**
	 * Invalidate session. 
	 * All c2call session information will be removed from the storage.
	 * {@link APIResponse}, username, expire date and user xml will be removed.
	 */
	public synchronized boolean invalidateSession() {
		Ln.d("fc_tmp", "C2CallSessionHandler.invalidateSession()...");
		try {
			GlobalPrefs.instance().remove("sc_c2call_session");
			GlobalPrefs.instance().remove("sc_c2call_user_xml");
			Ln.d("fc_tmp", "C2CallSessionHandler.invalidateSession()... - done.");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
		
	}
	
}
