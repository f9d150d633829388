/* Stand-in for the VoIP SDK's SipHandlerClient, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.sip;

import com.actai.sip.SipHandler;
import com.actai.sip.SipListener;

import java.util.List;

/**
 * Without the SIP engine nothing is sent or called. Only the reference count and the session
 * key given at creation are kept.
 */
public class SipHandlerClient extends SipHandler {
	private final String sessionKey;
	private int references;

	public SipHandlerClient(String localAddress, List<String> proxies, String user, String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public SipHandlerClient(String localAddress, String proxy, int port, String user, String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public String getSessionKey() {
		return sessionKey;
	}

	public synchronized void incrementReferenceCount() {
		references++;
	}

	public synchronized void decrementReferenceCount() {
		references--;
	}

	public synchronized int getReferences() {
		return references;
	}

	public String getExternalAddress() {
		return null;
	}

	public void setSipListener(SipListener listener) {
	}

	public void invite(String user, String file, boolean video, boolean group) {
	}

	public void hangUp() {
	}

	public String sendMessage(String sessionId, String to, String xCallerId, String text, boolean confirm, String callId, String key) {
		return null;
	}

	public void sendEvent(String user, String sessionId, String eventName, String message) {
	}

	public boolean sendReadReport(String sessionId, String user, String callId) {
		return false;
	}

	public void shutdown() {
	}
}
