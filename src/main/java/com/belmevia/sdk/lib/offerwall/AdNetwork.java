/*
 * Maps a key string, ignoring case, to an AdNetwork constant. It falls back to None when the key
 * is empty or matches nothing. None has a null key, so no input ever matches it.
 */
package com.belmevia.sdk.lib.offerwall;

import com.belmevia.sdk.lib.util.NetworkUtil.StringUtils;

public enum AdNetwork {
	None(null),
	Flurry("flurry"),
	Aarki("aarki"),
	SponsorPay("sponsorpay"),
	TrialPay("trailpay"),
	RadiumOne("radiumone"),
	MdotM("mdotm"),
	SuperSonic("supersonic");

	private static final AdNetwork[] VALUES = values();

	private String key;
	
	public static AdNetwork findByKey(String key) {
		if(!StringUtils.isEmpty(key)) {
			for(AdNetwork adNetwork : VALUES) {
				if(key.equalsIgnoreCase(adNetwork.key)){
					return adNetwork;
				}
			}
			return None;
		}

		return None;
	}

	private AdNetwork(String key) {
		this.key = key;
	}
}
