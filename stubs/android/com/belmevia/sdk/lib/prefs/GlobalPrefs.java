/* Stand-in for the VoIP SDK's GlobalPrefs, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.prefs;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the SDK's preferences in memory for the life of the process.
 */
public final class GlobalPrefs {
	private static final GlobalPrefs instance = new GlobalPrefs();
	private final Map<String, Object> values = new HashMap<String, Object>();

	public static GlobalPrefs instance() {
		return instance;
	}

	public static GlobalPrefs getInstance() {
		return instance;
	}

	public boolean getBoolean(String key, boolean defValue) {
		return get(key, Boolean.class, defValue);
	}

	public float getFloat(String key, float defValue) {
		return get(key, Float.class, defValue);
	}

	public int getInt(String key, int defValue) {
		return get(key, Integer.class, defValue);
	}

	public long getLong(String key, long defValue) {
		return get(key, Long.class, defValue);
	}

	public String getString(String key, String defValue) {
		return get(key, String.class, defValue);
	}

	/** The value stored under key when it is of the given type, else defValue. */
	private synchronized <T> T get(String key, Class<T> type, T defValue) {
		final Object value = values.get(key);
		return type.isInstance(value) ? type.cast(value) : defValue;
	}

	public synchronized void put(String key, String value) {
		values.put(key, value);
	}

	public synchronized void put(String key, boolean value) {
		values.put(key, value);
	}

	public synchronized void putBoolean(String key, boolean value) {
		values.put(key, value);
	}

	public synchronized void putFloat(String key, float value) {
		values.put(key, value);
	}

	public synchronized void putInt(String key, int value) {
		values.put(key, value);
	}

	public synchronized void putString(String key, String value) {
		values.put(key, value);
	}

	public synchronized void remove(String key) {
		values.remove(key);
	}
}
