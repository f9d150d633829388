/* Stand-in for the SIP library's SipLogger, which no registry serves: only the members this project calls. */
package com.actai.logger;

/**
 * The SIP library itself is not here, so nothing logs through this; the switch is only kept.
 */
public class SipLogger {

	private static volatile boolean debug;

	public static void enableDebug(boolean enabled) {
		debug = enabled;
	}
}
