/* Stand-in for the VoIP SDK's CountryCodeStore, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.country;

public final class CountryCodeStore {
	private static final CountryCodeStore instance = new CountryCodeStore();
	private String defaultCode;

	public static CountryCodeStore getInstance() {
		return instance;
	}

	public void setDefaultCode(String code) {
		defaultCode = code;
	}
}
