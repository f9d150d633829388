package com.belrarex.zula.utils.threading;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Future;

public class JobManager {

    private ConcurrentLinkedQueue<Runnable> runnables = new ConcurrentLinkedQueue<>();
    private CommonThreadPool commonThreadPool = CommonThreadPool.getInstance();

    // Jobs run on the shared CommonThreadPool;
    // queued ones may still execute after the caller is gone.
    public Future<?> submit(final Runnable runnable) {
        // Tracked so removeAll can keep pending jobs from running. The entry is dropped
        // only after run() returns normally.
        runnables.add(runnable);
        return commonThreadPool.submit(new Runnable() {
            @Override
            public void run() {
                if (!runnables.contains(runnable)) {
                    return;
                }
                runnable.run();
                runnables.remove(runnable);
            }
        });
    }

    /**
     * Jobs already running are not interrupted.
     */
    public void removeAll() {
        commonThreadPool.getWorkQueue().removeAll(runnables);
        runnables.clear();
    }
}
