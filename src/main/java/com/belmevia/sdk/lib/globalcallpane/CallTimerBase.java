package com.belmevia.sdk.lib.globalcallpane;

import com.belmevia.sdk.lib.data.DataHolderBase;
import com.belmevia.sdk.pub.common.SCCallStatus;

/**
 * Contract for call timers. As a DataHolderBase it publishes CallPaneData updates.
 */
public abstract class CallTimerBase extends DataHolderBase<CallPaneData> {

    /**
     *
     * @return
     * the start time of the running timer
     */
    public abstract long start();

    /**
     *
     * @return
     * -1 if the timer was never started, else the stop time
     */
	public abstract long stop();
	public abstract boolean isRunning();
	public abstract SCCallStatus getStatus();
	public abstract void setStatus(SCCallStatus status);
	public abstract boolean isConnected();
	public abstract boolean isActive();
	public abstract void setInterlocutor(String fullname);
	public abstract String getInterlocutor();
	public abstract void setCredits(long credits);
}
