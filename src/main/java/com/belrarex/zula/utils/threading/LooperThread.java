/*
 * Runs an Android Looper on its own thread, which the constructor starts, and runs posted
 * Runnables through the Handler that run() creates. post waits in 10 ms steps until that handler
 * exists and then hands the job over. Once the shutdown flag is set, post drops jobs, or throws
 * when a feature flag is on. shutdown sets the flag and queues a PoisonPill, so jobs already
 * queued still run before the looper quits. terminateImmediately quits at once. The flag only goes
 * one way: an invalid thread is replaced through createIfInvalid, never revived.
 */
package com.belrarex.zula.utils.threading;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belrarex.zula.constants.Definitions;

public class LooperThread extends Thread {
    private volatile Handler handler;
    private volatile boolean isShutdownInProgress = false;

    public LooperThread(String name) {
        super();
        setName(name);
        this.start();
    }

    public LooperThread post(Runnable runnable) {
        if (!isValid(this)) {
            // Throws only when the assertOnCallingFinalisedLoopers feature is on; otherwise the
            // job is silently dropped.
            if (Definitions.features.assertOnCallingFinalisedLoopers) {
                throw new RuntimeException("Looper thread was already shutdown or is invalid");
            }
            return this;
        }

        try {
            // Waits until run() has created the handler; an interrupt or a shutdown ends the wait early.
            while (this.handler == null) {
                if (!isValid(this)) {
                    return this;
                }
                sleep(10);
            }
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return this;
        }

        // Read once into a local, since PoisonPill may null the field between the wait and the
        // post.
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(runnable);
        }
        return this;
    }

    public LooperThread terminateImmediately() {
        this.invalidate();
        this.interrupt();
        // Looper.quit discards messages still queued, unlike the PoisonPill path.
        if (this.handler != null) {
            this.handler.getLooper().quit();
        }
        return this;
    }

    @Override
    public void run() {
        Looper.prepare();
        this.handler = new Handler();
        // If shutdown ran before the handler existed, its post failed; queuing the pill here still
        // ends the loop right after it starts.
        if (!isValid(this)) {
            this.handler.post(new PoisonPill());
        }
        Looper.loop();
    }

    // Order to finish all queued jobs,
    // Make sure no more jobs arrive or can arrive after your order
    // Otherwise they are lost;
    // You may lose a few on your own account of course.
    public void shutdown() {
        try {
            // Logs the caller's stack at debug level to show who asked for the shutdown.
            StringBuilder stringBuilder = new StringBuilder();
            for (StackTraceElement traceElement :
                    Thread.currentThread().getStackTrace()) {
                stringBuilder.append(String.format("%s:%s:%d\n",
                        traceElement.getClassName(),
                        traceElement.getMethodName(),
                        traceElement.getLineNumber()));
            }
            Log.d("LooperThreadTag", stringBuilder.toString());
            this.invalidate();
            this.handler.post(new PoisonPill());
        } catch (NullPointerException ignored) {
            // not yet initialized.
        }
    }

    synchronized private void invalidate() {
        this.isShutdownInProgress = true;
    }

    synchronized public static boolean isValid(LooperThread self) {
        return self != null && !self.isShutdownInProgress;
    }

    synchronized public static LooperThread createIfInvalid(LooperThread thread, String name) {
        return (isValid(thread)) ? thread : new LooperThread(name);
    }

    private class PoisonPill implements Runnable {

        @Override
        public void run() {
            try {
                LooperThread.this.handler.getLooper().quit();
                LooperThread.this.handler = null;
            } catch (NullPointerException ignored) {
                // not yet initialized.
            }
        }
    }
}
