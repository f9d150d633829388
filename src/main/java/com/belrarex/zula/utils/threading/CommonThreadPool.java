/*
 * Wraps one process-wide ThreadPoolExecutor, reached through getInstance, for submitting tasks,
 * removing queued ones and reading the queue of waiting work.
 */
package com.belrarex.zula.utils.threading;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CommonThreadPool {

    public static final int MAXIMUM_POOL_SIZE = 10;
    private static final int CORE_POOL_SIZE = 10;
    private final LinkedBlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    /**
     * Core and maximum are both 10 and the queue is unbounded, so at most ten tasks run at once,
     * the rest wait, and the keep-alive never retires a thread.
     */
    private ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 5, TimeUnit.SECONDS, workQueue);
    private static CommonThreadPool self = new CommonThreadPool();

    public Future<?> submit(final Runnable runnable) {
        return executor.submit(runnable);
    }

    public Future<?> submit(final Callable callable) {
        return executor.submit(callable);
    }

    public void delete(Runnable runnable) {
        executor.remove(runnable);
    }

    public LinkedBlockingQueue<Runnable> getWorkQueue() {
        return workQueue;
    }

    public static CommonThreadPool getInstance() {
        return self;
    }

    private CommonThreadPool() {
    }

}
