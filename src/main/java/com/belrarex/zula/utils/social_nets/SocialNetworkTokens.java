/*
 * Holds the stored login token, and for LinkedIn also a secret, of one social network, read from
 * preferences by network name. The factory maps an invitation medium to that name, then loads the
 * values straight away.
 */
package com.belrarex.zula.utils.social_nets;

import android.content.Context;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.model.server_interface.transport.helpers.InvitationMedia;
import com.belrarex.zula.utils.type_utils.StrUtils;

public class SocialNetworkTokens {

	public static final String FACEBOOK="facebook";
	public static String LINKEDIN="linkedin";
	public static String GOOGLE="google";
	public static String PURPLE="purple";

	private String socialNetworkName;

	private String socialNetworkToken;
	private String socialNetworkSecret;

	private SocialNetworkTokens(String snName){
		this.socialNetworkName=snName;
	}

	/**
	 * Missing preferences come back as empty strings; a name matching neither branch leaves both
	 * fields as they were (null for a new instance).
	 */
	public void refresh(Context context){
		
		if (socialNetworkName.equals(LINKEDIN)){
			socialNetworkToken = Preferences.getStringPref(context, "linkedInToken", "");
			socialNetworkSecret = Preferences.getStringPref(context, "linkedInSecret", "");
		
		}
		if (socialNetworkName.equals(FACEBOOK)){
			socialNetworkToken = Preferences.getStringPref(context, "facebookToken", "");
			// Facebook stores no secret, so it is cleared explicitly.
			socialNetworkSecret=null;
		}
	}

	public String getSocialNetworkName(){
		return this.socialNetworkName;
	}

	public String getSocialNetworkToken() {
		return socialNetworkToken;
	}

	public String getSocialNetworkSecret() {
		return socialNetworkSecret;
	}

	/**
	 * Checks only the token, never the secret.
	 */
	public boolean isValid(){
		return StrUtils.allValid(socialNetworkToken);
	}

    public static SocialNetworkTokens getTokensFor(Context context, InvitationMedia media) {
		// LINKED_IN maps to linkedin and ZULA to purple; any other medium gets an empty name,
		// which refresh does not recognise.
		String snName = media == InvitationMedia.LINKED_IN ? LINKEDIN :
                media == InvitationMedia.ZULA ? PURPLE : "";
		SocialNetworkTokens networkTokens = new SocialNetworkTokens(snName);
		networkTokens.refresh(context);
		return networkTokens;
	}
}
