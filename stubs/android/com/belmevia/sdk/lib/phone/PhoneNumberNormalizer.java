/* Stand-in for the VoIP SDK's PhoneNumberNormalizer, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.phone;

public final class PhoneNumberNormalizer {
	private static final PhoneNumberNormalizer instance = new PhoneNumberNormalizer();

	public static PhoneNumberNormalizer instance() {
		return instance;
	}

	/**
	 * No numbering plan is known here, so numbers are kept as given.
	 */
	public String normalize(String number) {
		return number;
	}
}
