/* Stand-in for the VoIP SDK's CallInData, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.globalcallpane.callin;

/**
 * Without the SIP engine no incoming call is known, so no field has a value or a change.
 */
public class CallInData {

	public enum Field {
		Interlocutor
	}

	public String getCallerId() {
		return null;
	}

	public String getInterlocutor() {
		return null;
	}

	public boolean isVideoCall() {
		return false;
	}

	public boolean hasChanged(Field field) {
		return false;
	}
}
