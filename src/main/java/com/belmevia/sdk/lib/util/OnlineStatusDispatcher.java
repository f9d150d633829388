/*
 * Combines two inputs into one online status and passes it on: connectivity changes from
 * ConnectivityHandler and presence changes from a FriendStore. init() must run before use; it
 * clears the state, detaches from any earlier sources, stores the new ones and registers its two
 * inner listeners. Both listeners update their own field and call dispatchStatus under the
 * dispatcher's lock. dispatchStatus then notifies every listener in the weak-reference set, each
 * on a new thread, when the combined status changed or the dirty flag is set.
 */
package com.belmevia.sdk.lib.util;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.lib.common.holder.FriendStore;
import com.belmevia.sdk.lib.prefs.GlobalPrefs;
import com.belmevia.sdk.pub.core.AppStatus;
import com.belmevia.sdk.pub.core.C2CallSdk;
import com.belmevia.sdk.pub.data.IDataChangedListener;
import com.belmevia.sdk.pub.services.notifier.Notifier;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

public final class OnlineStatusDispatcher {

	private static OnlineStatusDispatcher instance = new OnlineStatusDispatcher();

	public static OnlineStatusDispatcher getInstance() {
		return instance;
	}

	public static void init(final FriendStore dataStore,
			final ConnectivityHandler connectivity) {

		Ln.d("fc_onlinestatus", "OnlineStatusDispatcher.init()");

		if (dataStore == null || connectivity == null) {
			// Both sources are required; a null for either throws before any state is touched.
			throw new IllegalStateException();
		}

		if (instance == null) {
			instance = new OnlineStatusDispatcher();
		}

		// The reset and unregister steps run before the fields are overwritten, so the removal
		// targets the previous store and handler.
		instance.reset();
		instance.unregisterListeners();

		instance.dataStore = dataStore;
		instance.connectivity = connectivity;
		// Seeds the connectivity field from the handler's current status, so getStatus is
		// meaningful before the first callback arrives.
		instance.connectivityStatus = connectivity.getStatus();

		dataStore.addDataChangedListener(instance.dataListener);
		connectivity.addListener(instance.connectivityListener);
	}

	private final OnlineStatusListener connectivityListener = new ConnectivityListener();
	private final IDataChangedListener<OnlineStatus> dataListener = new DataChangedListener();

	private FriendStore dataStore;
	private ConnectivityHandler connectivity;

	/**
	 * Entries are weak references; during dispatch, a reference whose listener has been collected
	 * is skipped.
	 */
	private final Set<WeakReference<OnlineStatusListener>> listeners = new HashSet<WeakReference<OnlineStatusListener>>();
	private OnlineStatus onlineStatus = OnlineStatus.None;
	private OnlineStatus connectivityStatus = OnlineStatus.None;
	private OnlineStatus lastStatus = OnlineStatus.None;
	/**
	 * Set once the combined status is Online and cleared only by reset; it decides whether an
	 * Offline app notification may be sent.
	 */
	private boolean hasBeenOnline = false;

	private final Timer timer = new Timer();

	private OnlineStatusDispatcher() {

	}

	/**
	 * Once cancelled, the Timer accepts no further tasks, and both source listeners are detached.
	 */
	public final synchronized void cancel() {
		if (timer != null) {
			timer.cancel();
		}
		unregisterListeners();
	}

    private void reset() {
        Ln.d("fc_onlinestatus", "OnlineStatusDispatcher.reset()");
        onlineStatus = OnlineStatus.None;
        lastStatus = OnlineStatus.None;
        hasBeenOnline = false;
    }

	private void unregisterListeners() {
		if (dataStore != null) {
			dataStore.removeDataChangedListener(dataListener);
		}

		if (connectivity != null) {
			connectivity.removeListener(connectivityListener);
		}
	}

	public final OnlineStatus getStatus() {
		OnlineStatus ret = OnlineStatus.None;

		// Connectivity takes precedence: connectivity Offline with presence Online gives Offline,
		// while connectivity Online returns the presence value, which may still be None.
		if (connectivityStatus == OnlineStatus.Online) {
			ret = onlineStatus;
		} else {
			ret = OnlineStatus.Offline;
		}

		return ret;
	}

	private synchronized void dispatchStatus(final OnlineStatus status) {
		final OnlineStatus curStatus = getStatus();
		final boolean dirty = GlobalPrefs.getInstance().getBoolean("sc_connection_dirty", true);
		Ln.d("fc_onlinestatus",
				"OnlineStatusDispatcher - current: %s, previous: %s, new: %s, dirty: %b",
				curStatus, lastStatus, status, dirty);

		// curStatus is the combined status, while status is the raw value from whichever source
		// fired; with dirty false, a second Online combined result in a row is ignored.
		if (curStatus != lastStatus || dirty) {
			lastStatus = curStatus;

			if (curStatus == OnlineStatus.Online) {
				hasBeenOnline = true;
			}

			// The Offline app notification requires having been Online at least once, and it
			// checks the raw incoming status, not the combined one.
			if (hasBeenOnline && status == OnlineStatus.Offline) {
				Notifier.instance().appNotification(
						C2CallSdk.instance().getContext(), AppStatus.Offline);
			}

			Ln.d("fc_onlinestatus", "\t----> new current status: %s",
					getStatus());

			for (final WeakReference<OnlineStatusListener> listener : listeners) {
				if (listener.get() != null) {
					// Listeners receive the raw incoming status rather than the combined value
					// from getStatus.
					new StatusNotifier(listener.get(), status, true).start();
				}
			}
		}
	}

	private final class ConnectivityListener implements OnlineStatusListener {

		@Override
		public final void onStatusChanged(OnlineStatus status) {

			Ln.d("fc_onlinestatus",
					"+++++++++++ onConnectivityChanged() - status: %s", status);

			// The lock is taken before the field write, so the write and the dispatch happen
			// together with respect to the data listener.
			synchronized (OnlineStatusDispatcher.this) {
				OnlineStatusDispatcher.this.connectivityStatus = status;
				OnlineStatusDispatcher.this.dispatchStatus(status);
			}
		}

	}

    private final class DataChangedListener implements
			IDataChangedListener<OnlineStatus> {

		@Override
		public final void onDataChanged(OnlineStatus status) {
			synchronized (OnlineStatusDispatcher.this) {
				// A null presence value is ignored and neither the field nor the listeners change.
				if (status != null) {
					OnlineStatusDispatcher.this.onlineStatus = status;
					OnlineStatusDispatcher.this.dispatchStatus(status);
				}
			}
		}

	}

	private final class StatusNotifier extends Thread {
		private final OnlineStatusListener listener;
		private final OnlineStatus status;
		private final boolean directCall;

		public StatusNotifier(final OnlineStatusListener listener,
				final OnlineStatus status, boolean directCall) {
			this.listener = listener;
			this.status = status;
			this.directCall = true;
		}

		public final void run() {
			try {
				if (directCall) {
					listener.onStatusChanged(status);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
