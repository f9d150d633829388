/* Stand-in for the VoIP SDK's SCOnlineStatus, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.common;

/**
 * A presence status as the server codes it, one digit per user.
 */
public class SCOnlineStatus {

	private final int code;

	private SCOnlineStatus(int code) {
		this.code = code;
	}

	public static SCOnlineStatus create(int code) {
		return new SCOnlineStatus(code);
	}
}
