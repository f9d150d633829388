/* Stand-in for the VoIP SDK's SCOpenIdData, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.db.data;

/**
 * A friend's id at another host.
 */
public class SCOpenIdData {

	private String id;
	private String host;

	public String getId() {
		return id;
	}

	public String getHost() {
		return host;
	}
}
