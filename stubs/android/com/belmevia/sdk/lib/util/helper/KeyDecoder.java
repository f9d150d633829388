/* Stand-in for the VoIP SDK's KeyDecoder, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.util.helper;

public final class KeyDecoder {

	/**
	 * The SDK's key decoding is not part of this build, so no key is decoded.
	 */
	public static String decode(String encryptedKey) {
		return null;
	}
}
