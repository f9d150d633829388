/* Stand-in for the VoIP SDK's Out, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.util;

/**
 * Holds a value that a callee hands back to its caller.
 */
public class Out<T> {
	public T value;
}
