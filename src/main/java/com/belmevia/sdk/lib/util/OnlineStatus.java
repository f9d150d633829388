/*
 * None marks an unknown or reset state, separate from Online and Offline.
 */
package com.belmevia.sdk.lib.util;

public enum OnlineStatus {
	None,
	Online,
	Offline
}
