/*
 * Process-wide holder of one FacebookClient, which is created only if a library probe succeeds.
 * Each public method forwards to that client and returns a neutral value (null, false or success)
 * when the client is absent. The client field is typed as Object and cast at every use.
 */
package com.belmevia.sdk.thirdparty.facebook;

import android.os.Bundle;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.pub.common.SCRegistrationData;

import org.json.JSONObject;

public final class FacebookManager {
	private static Boolean available = null;
	private static FacebookManager instance = new FacebookManager();
	
	public static FacebookManager getInstance(){
		return instance;
	}

	public static boolean isAvailable() {
		return checkAvailable(null);
	}
	
	/**
	 * The probe result is cached in the static Boolean, so the class lookup runs at most once;
	 * null means not yet checked. The name argument is not read.
	 */
	private static boolean checkAvailable(String name) {
		try {
			if(available != null) return available;
			try {
				Object o = Class.forName("com.amazonaws.services.s3.AmazonS3Client");
				available =  o != null;
			}
			catch (Exception e){
				e.printStackTrace();
				available = false;
			}
			Ln.d("fc_tmp", "FacebookManager - isAvailable: %b", available);
			return available;
		}
		finally {
			// Warns on every call whose result is false, cached results included.
			if(!available)
				Ln.w("c2call", "* * * Facebook Library is not available!");
		}
	}	
	
	
	private Object client;

	public FacebookManager(){
		if(!checkAvailable(null))
			return;
		
		client = new FacebookClient();
	}

	public final void setAccessToken(String token) {
		if(client != null) {
			((FacebookClient)client).getFacebook().setAccessToken(token);
		}
	}
	
	public final String getAccessToken() {
		return client != null ? ((FacebookClient)client).getAccessToken() : null;
	}
	public final boolean isSessionValid() {
		// Unlike hasValidToken, this uses the SDK's own session check instead of the client's rule
		// that treats expiry 0 as unlimited.
		return client != null ? ((FacebookClient)client).getFacebook().isSessionValid() : false;
	}
	public final void setAccessExpires(long expires) {
		if(client != null) {
			((FacebookClient)client).getFacebook().setAccessExpires(expires);
		}
	}

	public final boolean hasValidToken() {
		return client != null ? ((FacebookClient)client).isSessionValid() : false;
	}
	public final SCRegistrationData getRegistrationData() {
		return client != null ? ((FacebookClient)client).getRegistrationData() : null ;
	}
	
	public final boolean postFeed(final Bundle params){
		// With no client the code is 0, so the method reports success.
		int e = client != null ? ((FacebookClient)client).postFeed("me", params) : 0 ; 
		return e == 0;
	}
	public final String getEmail(){
		return getProfileField("email");
	}
	private String getProfileField(String fieldName){
		JSONObject profile = client != null ? ((FacebookClient)client).getProfile() : null;
		String ret = null;
		try {
			ret = profile != null ? profile.getString(fieldName) : null;
		}
		catch (Exception e){
			ret = null;
			e.printStackTrace();
		}
		return ret;
	}
}
