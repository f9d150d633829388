/* Stand-in for the VoIP SDK's CallStatusEvent, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.sip.event;

import com.belmevia.sdk.pub.c2callclient.events.C2CallEventType;
import com.belmevia.sdk.pub.c2callclient.events.SCEvent;
import com.belmevia.sdk.pub.c2callclient.events.SCEventSource;
import com.belmevia.sdk.pub.common.SCCallStatus;

public class CallStatusEvent extends SCEvent {

	public CallStatusEvent(SCCallStatus status, SCEventSource source) {
		super(C2CallEventType.Call, source);
	}

	/**
	 * A call to the given user has been started; its status is not known yet.
	 */
	public static CallStatusEvent create(String user, SCEventSource source) {
		return new CallStatusEvent(SCCallStatus.None, source);
	}
}
