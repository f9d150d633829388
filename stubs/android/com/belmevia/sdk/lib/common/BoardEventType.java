/* Stand-in for the VoIP SDK's BoardEventType, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.common;

public enum BoardEventType {
	MessageOut, CallOut
}
