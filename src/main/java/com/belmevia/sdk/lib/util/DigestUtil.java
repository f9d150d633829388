/*
 * Builds hex strings from message digests. digest() hashes any string with a named algorithm. Both
 * signature methods MD5-hash a lower-cased "username:password:secret" string, using the app's
 * secret when one is set and a fixed built-in string otherwise. hash() MD5-hashes
 * "username:password:affiliateId" through digest(). The signatures use zero-padded hex; digest()
 * does not pad.
 */
package com.belmevia.sdk.lib.util;

import com.belmevia.sdk.core.management.affiliate.data.AffiliateApp;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class DigestUtil {

	public static String digest(final String s, final String method) {
		if(s == null) {
			return null;
		}

		String ret = null;
        try {
            MessageDigest digester;
            digester = MessageDigest.getInstance(method);
            // getBytes() uses the platform's default charset.
            digester.update(s.getBytes());
            byte[] hash = digester.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte element : hash) {
                // Each byte is written without padding, so 0x0A becomes "a" rather than "0a" and
                // the result can be shorter than two characters per byte.
                hexString.append(Integer.toHexString(0xFF & element));
            }
            ret = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // An unknown algorithm name gives an empty string, while a null input gives null.
            ret = "";
        }
        
        return ret;
	}
        
    public static String createSignature(String username, String password, AffiliateApp app) {
	        try {
	        	MessageDigest messageDigest  = MessageDigest.getInstance("MD5");
	            messageDigest.reset();
	
	            // The whole string is lower-cased, password and secret included, so "Bob:Pw" and
	            // "bob:pw" produce the same signature.
	            if(app==null  || app.getAppSecret() == null)
	            	messageDigest.update((username + ":" + password + ":" + "<default-app-secret>").toLowerCase().getBytes());
	            else
	            	messageDigest.update((username + ":" + password + ":" + app.getAppSecret()).toLowerCase().getBytes());
	
				byte[] digest = messageDigest.digest();
				return toHexString(digest);
			}
			catch (Exception e){
				// Any failure, including an unavailable MD5, returns null rather than throwing.
				return null;
			}
	    }
        
        /**
         * Same steps as createSignature; only the fixed fallback string used when no app secret is
         * present differs.
         */
        public static String createLegacySignature(String username, String password, AffiliateApp app) {
	        try {
	        	MessageDigest messageDigest  = MessageDigest.getInstance("MD5");
	            messageDigest.reset();
	
	            if(app==null  || app.getAppSecret() == null){
	            	messageDigest.update((username + ":" + password + ":" + "<legacy-app-secret>").toLowerCase().getBytes());
	            }
	            else{
	            	messageDigest.update((username + ":" + password + ":" + app.getAppSecret()).toLowerCase().getBytes());
	            }
	
				byte[] digest = messageDigest.digest();
				return toHexString(digest);
			}
			catch (Exception e){
				return null;
			}
	    }
	    
	    public static String hash(String username, String password, String affiliateId) {
	    	return digest(username + ":" + password + ":" + affiliateId, "MD5");
	    }
	    
	    private static String toHexString(byte[] b) {
	    	String padded = "";
	    	for (int i=0, len=b.length; i<len; ++i){
	    		String hexStr = Integer.toHexString(b[i] & 0xFF);
	    		// Single-digit values get a leading zero, so 0x0A becomes "0a" and a 16-byte MD5
	    		// digest always gives 32 characters.
	    		if (hexStr.length() == 1) hexStr = "0" + hexStr;
	    		padded += hexStr;
	    	}
			return padded;
	    }

}
