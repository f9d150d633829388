package com.belrarex.zula.boot;

import android.util.Log;

import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.utils.threading.JobManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

public class StageTracker {
    private Thread currentThread = null;
    private ArrayList<StageDescriptor> stages = new ArrayList<>();
    private CountDownLatch finishLatch;

    public StageTracker add (String stageName, Runnable runnable, boolean onBackground) {
        stages.add(new StageDescriptor(stageName, runnable, onBackground));
        return this;
    }

    /**
     * Runs stages in list order on the calling thread. A foreground stage that throws ends this
     * loop, and later stages never start.
     */
    public StageTracker executeAll () {
        //one latch count per stage
        finishLatch = new CountDownLatch(stages.size());
        currentThread = Thread.currentThread();
        for (StageDescriptor stageDescriptor : stages) {
            //in case the calling thread would like to abort the start up sequence
            if (currentThread.isInterrupted())
                throw new RuntimeException("ABORT");
            try {
                executeStage(stageDescriptor);
            } finally {
                //this Complete flag is only changed by the current thread, also when the stage throws
                stageDescriptor.complete();
            }
        }
        return this;
    }

    //this method could be accessed from other threads
    public void abort() {
        try {
            // Before executeAll, currentThread is null; the exception is swallowed, so abort does
            // nothing.
            currentThread.interrupt();
        } catch (Exception ignore) {}

    }

    private void executeStage (StageDescriptor stage) {
        //This method could be accessed only from the startup thread, no others
        synchronized (getClass()) {
            //already started and still running: count it without running it again
            if (stage.isStarted() && !stage.isCompleted()) {
                finishLatch.countDown();
                return;
            }
            //if not started, flag and continue outside of synchronized
            stage.start();
        }

        if (stage.isOnBackground()) {
            new JobManager().submit(stage);
        }
        else {
            //run() counts the latch down itself
            stage.run();
        }
    }

    /**
     * Blocks until every stage has counted down. It does nothing if executeAll never ran, and
     * returns early on interrupt.
     */
    public void awaitFinish () {
        if (finishLatch != null) {
            try {
                finishLatch.await();
            } catch (InterruptedException ignored) {
                Log.w(Definitions.BOOT_TAG, "Latch await interrupted");
            }
            Log.d(Definitions.BOOT_TAG, "Latch allows BOOT-Completed...");
        }
    }

    private class StageDescriptor implements Runnable {
        private String name;
        private Runnable runnable;
        private boolean completed;
        private boolean started;
        private boolean onBackground;

        private StageDescriptor(String name, Runnable runnable, boolean onBackground) {
            this.name = name;
            this.runnable = runnable;
            this.onBackground = onBackground;
        }

        private boolean isOnBackground() { return onBackground; }
        private boolean isStarted() { return started; }
        private boolean isCompleted() { return completed; }

        private void start() { started = true; }
        private void complete() { completed = true; }

        public String getName() { return name; }

        @Override
        public void run() {
            Log.d(Definitions.BOOT_TAG, name + " Starting");
            long refDate = new Date().getTime();
            try {
                runnable.run();
                long delta = new Date().getTime() - refDate;
                Log.d(Definitions.BOOT_TAG, name + " Completed (" +  delta + "ms)");
            } finally {
                // Counted down whether the runnable returns normally or throws.
                finishLatch.countDown();
            }
        }
    }

}
