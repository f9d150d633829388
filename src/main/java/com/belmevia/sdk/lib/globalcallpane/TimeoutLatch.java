/*
 * Singleton latch around a private lock object: notifyWaiters sets the ready flag and wakes every
 * thread waiting on that lock. CallTimer.start calls it when a call timer starts.
 */
package com.belmevia.sdk.lib.globalcallpane;

public final class TimeoutLatch {
	
	private static TimeoutLatch instance = new TimeoutLatch();
	
	private boolean			ready;
	private Object			lock 			= new Object();
	private long			timeoutMillis 	= 60 * 1000; // 1 minute
	
	public static TimeoutLatch getInstance(){return instance;}
	
	public TimeoutLatch(){
		this(60 * 1000);
	}
	
	private TimeoutLatch(long timeout){
	}
	
	/**
	 * Holds the instance monitor and then the lock; waiters must wait on the lock object itself to
	 * be woken.
	 */
	public synchronized void notifyWaiters(){
		synchronized (lock) {
			ready = true;
			lock.notifyAll();
		}
	}
}
