/* Stand-in for the VoIP SDK's SimpleLock, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.util;

/**
 * A boolean flag that a thread can wait on until it turns false.
 */
public class SimpleLock {
	private boolean value;

	public SimpleLock(boolean value) {
		this.value = value;
	}

	public synchronized void setValue(boolean value) {
		this.value = value;
		notifyAll();
	}

	/**
	 * Returns true when the flag turned false within the timeout (ms), false on timeout or
	 * interruption.
	 */
	public synchronized boolean waitUntilFalse(long timeout) {
		final long end = System.currentTimeMillis() + timeout;
		try {
			while (value) {
				final long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return false;
				}
				wait(left);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
		return true;
	}
}
