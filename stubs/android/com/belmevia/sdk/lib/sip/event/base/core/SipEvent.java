/* Stand-in for the VoIP SDK's SipEvent, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.sip.event.base.core;

import com.belmevia.sdk.lib.client.protocol.event.stub.EventStub;

public class SipEvent extends EventStub {
}
