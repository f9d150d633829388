/* Stand-in for the VoIP SDK's PendingMap, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.util;

import java.util.HashMap;
import java.util.Map;

public final class PendingMap<K, V> {
	private final Map<K, V> pending = new HashMap<K, V>();

	public synchronized void release(K key) {
		pending.remove(key);
	}
}
