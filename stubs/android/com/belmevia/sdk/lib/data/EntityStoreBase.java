/* Stand-in for the VoIP SDK's EntityStoreBase, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.data;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the entities of the last feed, in the map's order.
 */
public class EntityStoreBase<T> {
	private Map<String, T> items = new LinkedHashMap<String, T>();

	public synchronized void feed(Map<String, T> map) {
		items = new LinkedHashMap<String, T>(map);
	}

	public synchronized Collection<T> getItems() {
		return items.values();
	}

	public void notifyExternalChange() {
	}
}
