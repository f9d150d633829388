/* Stand-in for the VoIP SDK's SipErrorLogger, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.sip;

public final class SipErrorLogger {
}
