/*
 * Two-value enum that tells whether a call is incoming or outgoing.
 */
package com.belmevia.sdk.lib.globalcallpane;

public enum CallDirection { In, Out}
