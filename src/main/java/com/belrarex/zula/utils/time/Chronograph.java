package com.belrarex.zula.utils.time;

import com.belrarex.zula.utils.type_utils.StrUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Chronograph provides timestamp tracking functions, and periodic callbacks
 */
public class Chronograph {
    /**
     * Wall-clock start in milliseconds; getTime jumps if the system clock is changed.
     */
    protected long refStartTime;
    private TimerTask listener;
    private Timer timer = null;

    public Chronograph() {
        this.reset();
    }

    /**
     * Resets internal counter
     *
     * @return self
     */
    public Chronograph reset() {
        this.refStartTime = System.currentTimeMillis();
        return this;
    }

    /**
     * @return time since reference
     */
    public long getTime() {
        return System.currentTimeMillis() - this.refStartTime;
    }

    /**
     * Periodic callback subscribe and scheduling
     *
     * @param listener   The task to run periodically
     * @param periodSec  The period of call in seconds, may be fractional
     * @param timerName  The name of the timer (proposed)
     * @return self
     */
    public Chronograph subscribe(TimerTask listener, float periodSec, String timerName) {
        // Only one timer runs at a time; any existing one is cancelled first.
        if (timer != null) {
            // Stop current timer and re-subscribe
            this.unsubscribe();
        }
        // A null listener leaves no timer running.
        if (listener != null) {
            this.listener = listener;
            // Non-daemon timer thread; a null or empty timerName falls back to a default name.
            this.timer = new Timer(StrUtils.allValid(timerName) ? timerName : "ChronographTimer", false);
            // First run after 100 ms; a period of 0.25 s gives 250 ms. Periods under 1 ms become
            // 0, which Timer rejects, and a task cancelled earlier cannot be scheduled again.
            this.timer.schedule(listener, 100, (long) (1000 * periodSec));
        }
        return this;
    }

    /**
     * Unsubscribe periodic calls
     *
     * @return self
     */
    public Chronograph unsubscribe() {
        if (timer != null) {
            this.listener.cancel();
            try {
                this.timer.cancel();
                this.timer.purge();
            } catch (Exception e) {
                // Ignore
            } finally {
                // Cleared even if cancelling fails, so periodicCallActive reports false.
                this.timer = null;
            }
        }
        return this;
    }

    public boolean periodicCallActive() {
        return this.timer != null;
    }

}
