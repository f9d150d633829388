/*
 * Keeps, for each local file path, the remote URLs assigned to that file's media, thumbnail and
 * text. Each setter creates the path's Entry on first use and then writes one of its fields. As a
 * result, the media and thumb URLs for one path can arrive in either order and still end up in the
 * same Entry.
 */
package com.belmevia.sdk.lib.mediacache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class MediaUrlCache {
	/**
	 * A mutable holder whose fields are written without a lock after getOrCreateEntry returns it,
	 * so concurrent readers get no ordering guarantee for them.
	 */
	public static final class Entry {
		public String mediaUrl;
		public String thumbUrl;
		public String textUrl;
		
		@Override
		public final String toString() {
			return String.format("media: %s; thumb: %s; text: %s", mediaUrl, thumbUrl, textUrl);
		}
	
	}
	private static MediaUrlCache instance = new MediaUrlCache();
	
	public static MediaUrlCache getInstance() {
		return instance;
	}
	
	/**
	 * The wrapper makes each single get or put atomic; compound steps still need the explicit lock
	 * taken in getOrCreateEntry.
	 */
	private final Map<String, Entry> entries = Collections.synchronizedMap(new HashMap<String, Entry>());
	
	private MediaUrlCache() {
		
	}
	
	public final void setMediaUrl(String filePath, String mediaUrl) {
		Entry entry = getOrCreateEntry(filePath);
		entry.mediaUrl = mediaUrl;
	}
	
	public final void setThumbUrl(String filePath, String thumbUrl) {
		Entry entry = getOrCreateEntry(filePath);
		entry.thumbUrl = thumbUrl;
	}
	
	/**
	 * The lookup and the insert are separate calls on the synchronized map. The pair is run
	 * while holding the map's lock.
	 */
	private Entry getOrCreateEntry (String filePath) {
		synchronized (entries) {
			Entry entry = entries.get(filePath);
			if(entry == null) {
				entry = new Entry();
				entries.put(filePath, entry);
			}
			return entry;
		}
	}
	
}
