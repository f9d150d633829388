/*
 * Runnable whose run does nothing, for callers that require a task.
 */
package com.belrarex.zula.utils.dummies;

public class DummyRunnable implements Runnable {
    @Override
    public void run() {

    }
}
