/*
 * Tracks whether the device has a network connection and passes changes on to registered
 * listeners, each on its own new thread. start() reads the saved network type and the
 * "sc_connection_dirty" flag from GlobalPrefs. When a connection exists but no type was stored, it
 * stores the type first, then passes the derived status to notifyConnectivityChanged. That method
 * holds the shared status field and drops the very first call it receives, so listeners only hear
 * from the second call onward. The single instance is created when the class loads.
 */
package com.belmevia.sdk.lib.util;

import android.content.Context;
import android.net.NetworkInfo;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.lib.prefs.GlobalPrefs;
import com.belmevia.sdk.lib.util.NetworkUtil;
import com.belmevia.sdk.pub.core.C2CallSdk;

import java.util.HashSet;
import java.util.Set;

public final class ConnectivityHandler {
	
	private static ConnectivityHandler instance = new ConnectivityHandler();
	private final Set<OnlineStatusListener> listeners = new HashSet<OnlineStatusListener>();

	/**
	 * Starts as Online; reset() sets None, which differs from both real states, so the next
	 * notification counts as a change even when the dirty flag is false.
	 */
	private OnlineStatus status = OnlineStatus.Online;

	/**
	 * Cleared by the first notifyConnectivityChanged call and never set again, so only one
	 * notification in the instance's lifetime is swallowed.
	 */
	private boolean firstNotification = true;
	
	public static ConnectivityHandler getInstance() {
		return instance;
	}
	
	private ConnectivityHandler() {
		Ln.d("fc_onlinestatus", "Init ConnectivityHandler ");
	}

	public final void start() {
		final Context context = C2CallSdk.instance().getContext();
		// A value of -1 means no network type has been stored yet.
		int network = GlobalPrefs.getInstance().getInt("sc_connected_network", -1);
		final NetworkInfo networkInfo = NetworkUtil.getNetworkInfo(context);
		
		// The stored value is filled in only when a connection exists and nothing was saved; it is
		// read again below so the status reflects what was just stored.
		if (networkInfo != null && network < 0) {
			Ln.i("fc_onlinestatus", "* * * Warning - ConnectivityHandler.start() - device seems to be connected, " +
					"but there is no connection saved in GlobalPrefs -> do that now!");
			// Store the current network type in GlobalPrefs
			GlobalPrefs.getInstance().putInt("sc_connected_network", networkInfo.getType());
		}
		
		final boolean dirty = GlobalPrefs.getInstance().getBoolean("sc_connection_dirty", true);
		network = GlobalPrefs.getInstance().getInt("sc_connected_network", -1);
		// Any stored type of zero or above counts as Online; for example a stored 1 gives Online,
		// while the default -1 gives Offline.
		final OnlineStatus status = network >= 0
				? OnlineStatus.Online
				: OnlineStatus.Offline;

		Ln.d("fc_onlinestatus", "ConnectivityHandler.start() - network: %d, dirty: %b, status: %s, lastStatus: %s", network, dirty, status, this.status);
		
		// Notify listeners only if the connection state is marked dirty
		if(dirty) {
			notifyConnectivityChanged(status);
		}
	}

	public static void stop() {
		Ln.d("fc_onlinestatus", "ConnectivityHandler.stop() ");
	}
	
	public final void reset() {
		Ln.d("fc_onlinestatus", "ConnectivityHandler.reset()");
		status = OnlineStatus.None;
	}

	public final OnlineStatus getStatus() {
		return status;
	}

    public final synchronized void notifyConnectivityChanged(final OnlineStatus status) {
		final boolean dirty = GlobalPrefs.getInstance().getBoolean("sc_connection_dirty", true);
		Ln.d("fc_onlinestatus", "ConnectivityHandler.notifyConnectivityChanged() - %s / %s (dirty=%b)", status, this.status, dirty);

		// The first call forces Online whatever status was passed and returns before any listener
		// runs.
		if(firstNotification) {
			firstNotification = false;
            this.status = OnlineStatus.Online;

            // The first notification is ignored and listeners are not called
			Ln.d("fc_onlinestatus", "First connectivity notification -> this must be ignored");
			return;
		}

		// A call is skipped only when the status is unchanged and the dirty flag is false; a dirty
		// flag makes listeners hear the same status again.
		if(this.status == status && !dirty) {
			Ln.d("fc_onlinestatus", "Nothing changed -> ignore");
			return;
		}
		
		this.status = status;
		for(final OnlineStatusListener listener: listeners) {
			// Each listener runs on its own thread, so listeners are called in no fixed order and
			// may still be running after this method returns and releases the lock.
			new ListenerNotifier(listener, status).start();
		}
	}

	public final synchronized void addListener(final OnlineStatusListener listener) {
		// A listener that is already registered is left alone, so adding it twice registers it
		// once.
		if(!hasListener(listener)) {
			listeners.add(listener);
		}
	}
	
	public final synchronized boolean removeListener(final OnlineStatusListener listener) {
		// Returns true only when the listener was registered.
		return listeners.remove(listener);
	}
	
	private synchronized boolean hasListener(final OnlineStatusListener listener) {
		return listeners.contains(listener);
	}
	
	private final class ListenerNotifier extends Thread {
		private final OnlineStatusListener listener;
		private final OnlineStatus status;
		public ListenerNotifier(final OnlineStatusListener listener, final OnlineStatus status) {
			this.listener = listener;
			this.status = status;
		}
		
		public final void run() {
			try {
				// An exception thrown by one listener is printed and dropped; it does not affect
				// the other listeners' threads.
				listener.onStatusChanged(status);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

}
