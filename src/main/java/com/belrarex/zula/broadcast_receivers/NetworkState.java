/*
 * Holds one lazily created, shared connection status that callers read through isConnected and
 * ConnectivityGauge overwrites on connectivity broadcasts.
 */
package com.belrarex.zula.broadcast_receivers;

import android.content.Context;
import android.os.Handler;

import com.belrarex.zula.ShShGeneralUtils;

import java.util.Date;

/**
* NetworkState
* caches the connection status, polling it at most once per MIN_INTERVAL_PERIOD.
 */
public class NetworkState {
	private static NetworkState instance = null;
	private boolean connectionStatus = false;
	private long lastPolledTime = 0;
	
	public static final int MIN_INTERVAL_PERIOD = 1000;
	
	private NetworkState() { }

	public static boolean isConnected(Context context) {
		return getInstance().pollConnection(context);
	}
	
	public static synchronized NetworkState getInstance() {
		if (null == instance) {
			instance = new NetworkState();
		}
		return instance;
	}
	
	private synchronized boolean pollConnection(Context context) {
		long timeInMillis = new Date().getTime();
		// More than 1000 ms must pass: polled at t=10,000, a call at 10,800 returns the cached
		// value and one at 11,001 polls again.
		if (timeInMillis - lastPolledTime > MIN_INTERVAL_PERIOD) {
			lastPolledTime = timeInMillis;
			connectionStatus = ShShGeneralUtils.IsInternetConnected(context);		
		}
		return connectionStatus;
	}
	
	void setConnectionStatus(final boolean connectionStatus) {
		// new Handler() binds to the calling thread's Looper, so the update runs later on that
		// thread and also resets lastPolledTime, keeping the broadcast value for the next 1000 ms.
		Handler h = new Handler();
		h.post(new Runnable() {
			@Override
			public void run() {
				synchronized (NetworkState.this) {
				NetworkState.this.connectionStatus = connectionStatus;
				NetworkState.this.lastPolledTime = new Date().getTime();						
				}
			}
		});
	}
}
