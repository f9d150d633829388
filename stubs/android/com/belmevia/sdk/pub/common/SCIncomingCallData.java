/* Stand-in for the VoIP SDK's SCIncomingCallData, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.common;

public class SCIncomingCallData {
	public String callerId;
	public boolean isVideoCall;
}
