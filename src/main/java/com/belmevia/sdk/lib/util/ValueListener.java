/*
 * A marker interface with no methods, used as the listener type stored by ObservedValue.
 */
package com.belmevia.sdk.lib.util;

public interface ValueListener<ArgType> {
}
