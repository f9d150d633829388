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

	public synchronized boolean getBoolean(String key, boolean defValue) {
		final Object value = values.get(key);
		return value instanceof Boolean ? (Boolean) value : defValue;
	}

	public synchronized float getFloat(String key, float defValue) {
		final Object value = values.get(key);
		return value instanceof Float ? (Float) value : defValue;
	}

	public synchronized int getInt(String key, int defValue) {
		final Object value = values.get(key);
		return value instanceof Integer ? (Integer) value : defValue;
	}

	public synchronized long getLong(String key, long defValue) {
		final Object value = values.get(key);
		return value instanceof Long ? (Long) value : defValue;
	}

	public synchronized String getString(String key, String defValue) {
		final Object value = values.get(key);
		return value instanceof String ? (String) value : defValue;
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
