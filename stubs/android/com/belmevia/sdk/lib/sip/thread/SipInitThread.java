/* Stand-in for the VoIP SDK's SipInitThread, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.sip.thread;

import com.belmevia.sdk.lib.sip.SipMediator;

/**
 * Without the SIP engine there is nothing to set up, so the mediator is marked initialized at
 * once.
 */
public class SipInitThread implements Runnable {
	private final SipMediator mediator;

	public SipInitThread(SipMediator mediator, boolean monitor) {
		this.mediator = mediator;
	}

	@Override
	public void run() {
		mediator.markInitialized(true);
	}
}
