/*
 * Polls ConnectionState.refreshRelationEvents on a background thread, every 10 seconds and for at
 * most 60 seconds per run, using the values passed to the singleton's constructor. start() marks
 * the poller active and starts a new PollingThread only when none is alive. stop() clears the
 * active flag and wakes the waiting thread through the shared lock, so the thread exits without
 * waiting out the interval.
 */
package com.belmevia.sdk.lib.util;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.lib.messaging.transfer.ConnectionState;

public final class RelationEventsPoller {

	private static RelationEventsPoller instance = new RelationEventsPoller(10 * 1000, 60 * 1000);
	
	public static RelationEventsPoller getInstance() {
		return instance;
	}
	
	private final Object lock = new Object();

	private final long waitMs;
	private final long maxDurationMs;
	private long lastPollTime;
	/**
	 * Written by start, stop and setActive, and read by the polling thread on each loop pass.
	 */
	private boolean active = false;
	
	private PollingThread pollThread = null;
	
	private RelationEventsPoller(final long waitMs, final long maxDurationMs){
		this.waitMs = waitMs;
		this.maxDurationMs = maxDurationMs;
	}


	public final synchronized void start() {
		Ln.d("fc_tmp", "------ RelationEventsPollingHandler.start()");
		setActive(true);
		
		try{
			// Keeps at most one polling thread; calling start while one is alive only reactivates
			// it, and because lastPollTime is set when the thread begins, the 60-second window is
			// not extended.
			if(pollThread == null || !pollThread.isAlive()){
				pollThread = new PollingThread();
				pollThread.start();
			}
			Ln.d("fc_tmp","------ RelationEventsPollingHandler.start() - done.");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public final void stop() {
		Ln.d("fc_tmp", "------ RelationEventsPollingHandler.stop()");
		setActive(false);
	}

	public final void setActive(final boolean active) {
		Ln.d("fc_tmp", "------ RelationEventsPollingHandler.setActive() - %b", active);
		this.active = active;
		synchronized(lock){
			// Waking the waiting thread makes it re-check the flag at once: if the flag is true it
			// polls again immediately, and if it is false it exits.
			lock.notify();
		}
	}

	private final class PollingThread extends Thread {
		public PollingThread() {
        }
		
		public final void run() {
			try {
				lastPollTime = System.currentTimeMillis();
				
				Ln.d("fc_tmp","------ RelationEventsPollingHandler.run()...");
				// With 10-second waits and a 60-second cap, a run makes about six polls before the
				// elapsed time reaches the cap.
				while(active && System.currentTimeMillis() - lastPollTime < maxDurationMs){
					Ln.d("fc_tmp","------  RelationEventsPollingHandler.run() - refreshRelationEvents...");

					ConnectionState.getInstance().refreshRelationEvents();

					Ln.d("fc_tmp","------  RelationEventsPollingHandler.run() - refreshRelationEvents... - done");
					synchronized(lock){
						lock.wait(waitMs);
					}
					// The check is repeated after waking, so a stop() call ends the loop without
					// one more poll.
					if(!active || System.currentTimeMillis() - lastPollTime > maxDurationMs){
						break;
					}
				}
				Ln.d("fc_tmp","------ RelationEventsPollingHandler.run()... - done.");

			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

}
