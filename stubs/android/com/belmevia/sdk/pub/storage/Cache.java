/* Stand-in for the VoIP SDK's Cache, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.storage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the most recently used capacity entries.
 */
public class Cache<K, V> extends LinkedHashMap<K, V> {

	private final int capacity;

	public Cache(int capacity) {
		super(16, 0.75f, true);
		this.capacity = capacity;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > capacity;
	}
}
