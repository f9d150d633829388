/* Stand-in for the native SIP library's SipListener, which no registry serves: only the members this project calls. */
package com.actai.sip;

public interface SipListener {
}
