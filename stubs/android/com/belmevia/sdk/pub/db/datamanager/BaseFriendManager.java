/* Stand-in for the VoIP SDK's BaseFriendManager, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.db.datamanager;

import com.belmevia.sdk.lib.common.DisplayNameType;

/**
 * Holds the record a manager works on.
 */
public class BaseFriendManager<T> {

	private final T data;

	public BaseFriendManager(T data) {
		this.data = data;
	}

	public T getData() {
		return data;
	}

	/**
	 * No name rule is known for a plain record; subclasses supply one.
	 */
	protected String getDisplayNameByNamesOnly(DisplayNameType type) {
		return null;
	}
}
