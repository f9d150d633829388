/*
 * Splits a millisecond duration into clock-style parts: 3,725,000 ms gives 1 hour, 2 minutes and 5
 * seconds.
 */
package com.belrarex.zula.utils.time;

import java.util.concurrent.TimeUnit;

public class HumanTime {
    private long millisecondsTime;

    public long getSeconds() {
        // Whole seconds left after removing whole minutes, 0 to 59 for non-negative input.
        return TimeUnit.MILLISECONDS.toSeconds(millisecondsTime) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisecondsTime));
    }

    public long getMinutes() {
        return TimeUnit.MILLISECONDS.toMinutes(millisecondsTime) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisecondsTime));
    }

    /**
     * Not wrapped at 24: 90,000,000 ms gives 25 hours.
     */
    public long getHours() {
        return TimeUnit.MILLISECONDS.toHours(millisecondsTime);
    }


    public HumanTime(long millisecondsTime) {
        this.millisecondsTime = millisecondsTime;
    }
}
