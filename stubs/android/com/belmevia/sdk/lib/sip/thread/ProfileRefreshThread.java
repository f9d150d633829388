/* Stand-in for the VoIP SDK's ProfileRefreshThread, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.sip.thread;

import com.belmevia.sdk.lib.sip.SipMediator;
import com.belmevia.sdk.lib.util.NotifyingThread;
import com.belmevia.sdk.lib.util.ThreadFinishListener;

/**
 * Without the SIP engine there is nothing to fetch: the thread only tells its listener that it
 * has finished.
 */
public class ProfileRefreshThread extends NotifyingThread {

	public ProfileRefreshThread(SipMediator mediator, ThreadFinishListener listener) {
		super(listener);
	}

	@Override
	protected void internalRun() {
	}
}
