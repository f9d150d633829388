/* Stand-in for the VoIP SDK's ISCEventListener, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.core;

import com.belmevia.sdk.lib.client.protocol.event.stub.EventStub;

public interface ISCEventListener {

	void onEvent(EventStub event);
}
