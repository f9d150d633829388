/*
 * Holds one process-wide map from string keys to integer codes; the private constructor leaves
 * getInstance as the only way to reach it.
 */
package com.belmevia.sdk.lib.mediacache;

import com.belmevia.sdk.lib.util.NetworkUtil.StringUtils;

import java.util.HashMap;

public final class CodeMap extends HashMap<String, Integer> {
	
	private static final CodeMap instance = new CodeMap();
	
	public static CodeMap getInstance() {
		return instance;
	}
	
	private CodeMap() {
		super();
	}
	
	/**
	 * Returns null both for blank keys and for keys that were never put, so callers cannot tell
	 * the two apart.
	 */
	public final Integer lookup(String key) {
		if(StringUtils.isNullOrEmpty(key)) {
			return null;
		}
		
		return get(key);
	}
}
