/* Stand-in for the native SIP library's SipHandler, which no registry serves: only the members this project calls. */
package com.actai.sip;

public class SipHandler {

	public int getSipPort() {
		return 0;
	}

	public String getSipProxy() {
		return null;
	}

	public boolean sendOptions(int interval) {
		return false;
	}
}
