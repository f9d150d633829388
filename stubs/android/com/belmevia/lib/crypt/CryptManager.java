/* Stand-in for the VoIP SDK's support library's CryptManager, which no registry serves: only the members this project calls. */
package com.belmevia.lib.crypt;

public final class CryptManager {
	private static final CryptManager instance = new CryptManager();

	public static CryptManager instance() {
		return instance;
	}

	public void setEncryption(int keyNumber, String key, long expires) {
	}
}
