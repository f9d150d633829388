/* Stand-in for the VoIP SDK's Credentials, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.thirdparty.amazon.json;

public class Credentials {
	private String accessKey;
	private String secretKey;
	private String securityToken;
	private long expirationDate;

	public String getAccessKey() {
		return accessKey;
	}

	public String getSecretkey() {
		return secretKey;
	}

	public String getSecurityToken() {
		return securityToken;
	}

	public long getExpirationDate() {
		return expirationDate;
	}
}
