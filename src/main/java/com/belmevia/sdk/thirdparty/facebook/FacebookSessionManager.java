/*
 * Restores a Facebook session stored in GlobalPrefs into the FacebookManager singleton.
 */
package com.belmevia.sdk.thirdparty.facebook;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.lib.prefs.GlobalPrefs;
import com.belmevia.sdk.pub.util.SimpleLock;

public final class FacebookSessionManager {
	private final SimpleLock lock = new SimpleLock(false);
	private static final FacebookSessionManager instance = new FacebookSessionManager();

	public static FacebookSessionManager getInstance(){
		return instance;
	}
	
	
	/**
	 * Returns true only if the library probe succeeds and the restored token passes the SDK's
	 * session check; asyncLoadProfile is not read.
	 */
	public static boolean restoreSession(boolean asyncLoadProfile) {
		boolean ret = false;
		if(FacebookManager.isAvailable()) {
			String token = GlobalPrefs.getInstance().getString("sc_facebook_token", null);
			long expires = GlobalPrefs.getInstance().getLong("sc_facebook_token_expires", 0L);
			
			Ln.d("fc_onlinestatus", "FacebookSessionManager.checkExistingFacebookSession() - Token present: %b, expires: %d", 
					token != null, expires);
			
			if(token != null){
				FacebookManager.getInstance().setAccessToken(token);
			}
			// 0 is the default when no expiry is stored, so it is not applied and the client keeps
			// its current expiry.
			if(expires != 0){
				FacebookManager.getInstance().setAccessExpires(expires);
			}
			ret = FacebookManager.getInstance().isSessionValid();
		}
		return ret;
	}

}
