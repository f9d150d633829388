/* Stand-in for Google Analytics v3's MapBuilder, which no registry serves: only the members this project calls. */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the hit parameters with their Measurement Protocol keys; a null value leaves its key out.
 */
public class MapBuilder {

	private final Map<String, String> params = new HashMap<String, String>();

	public static MapBuilder createAppView() {
		return new MapBuilder().put("&t", "appview");
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().put("&t", "event").put("&ec", category).put("&ea", action).put("&el", label)
				.put("&ev", value != null ? value.toString() : null);
	}

	private MapBuilder put(String key, String value) {
		if (value != null) {
			params.put(key, value);
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(params);
	}
}
