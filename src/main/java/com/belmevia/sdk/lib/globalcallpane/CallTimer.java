/*
 * Tracks call state and elapsed call time, and publishes the elapsed time once a second as
 * CallPaneData through DataHolderBase.setData. start records the start time, wakes the
 * TimeoutLatch waiters, schedules the tick and starts call audio, the proximity monitor and a wake
 * lock through CallTimerHooks. stop cancels the timer and the call notification, reverses those
 * hooks, resets the call state and clears the interlocutor. The stored status drives isConnected
 * and isActive.
 */
package com.belmevia.sdk.lib.globalcallpane;

import com.belmevia.sdk.lib.messaging.transfer.ConnectionState;
import com.belmevia.sdk.lib.util.helper.CallTimerHooks;
import com.belmevia.sdk.pub.common.SCCallStatus;
import com.belmevia.sdk.pub.core.C2CallSdk;
import com.belmevia.sdk.pub.services.notifier.Notifier;

import java.util.Timer;
import java.util.TimerTask;

public final class CallTimer extends CallTimerBase {

	private long startTime;
	private static boolean enabled = false;
	private boolean running = false;

	private Timer timer;
	private SCCallStatus callStatus = SCCallStatus.None;
	private String interlocutor = null;
	private long credits;

	/**
	 * One CallPaneData object is reused by every tick, and each tick sets only Duration. With a
	 * start at 10000 ms and a tick at 13000 ms, the duration is 3000.
	 */
	private final class ElapsedTimerTask extends TimerTask {

		private final CallPaneData data = new CallPaneData();

		@Override
		public void run() {
			final long diff = System.currentTimeMillis() - startTime;
			data.setDuration(diff);
			setData(data);
		}

	}

	@Override
	public synchronized long start() {
		// A second start while running keeps the first start time and schedules no extra task.
		if (running)
			return startTime;

		TimeoutLatch.getInstance().notifyWaiters();
		startTime = System.currentTimeMillis();

		timer = new Timer();
		final long period = 1000;

		// The first tick fires one second after start and then every second, at a fixed rate.
		timer.scheduleAtFixedRate(new ElapsedTimerTask(), period, period);

        CallTimerHooks.getInstance().startCallAudio();
        CallTimerHooks.getInstance().startProximityMonitor();
        CallTimerHooks.getInstance().acquireWakeLock();

		running = true;

		return startTime;
	}

	@Override
	public synchronized long stop() {
		long result = 0;
		try {
			// Returns -1 when start was never called, as the base contract states.
			if (timer == null)
				return -1;

			timer.cancel();
			running = false;

			Notifier.instance().cancelCallNotification(C2CallSdk.instance().getContext());

            CallTimerHooks.getInstance().stopCallAudio();
            CallTimerHooks.getInstance().stopProximityMonitor();
            CallTimerHooks.getInstance().releaseWakeLock();
            CallTimerHooks.getInstance().resetCallState();


			interlocutor = null;

			result = System.currentTimeMillis();
		}
		catch(Exception e){
			e.printStackTrace();
			result = System.currentTimeMillis();
		}

		return result;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public SCCallStatus getStatus() {
		return callStatus;
	}

	@Override
	public void setStatus(SCCallStatus callStatus) {
		this.callStatus = callStatus;
	}

	@Override
	public boolean isConnected() {
		final SCCallStatus status = getStatus();

		// Counts as connected only when the network connection is up and the status is Connected.
		return ConnectionState.getInstance().isConnected() && (status == SCCallStatus.Connected);
	}

	@Override
	public boolean isActive() {
		final SCCallStatus status = getStatus();

		// A Ringing call counts as active even without a connection.
		return (status == SCCallStatus.Ringing || isConnected());
	}

	@Override
	public void setInterlocutor(String fullname) {
		interlocutor = fullname;
	}

	@Override
	public String getInterlocutor() {
		return interlocutor;
	}

	@Override
	public void setCredits(long credits) {
		this.credits = credits;
	}

}
