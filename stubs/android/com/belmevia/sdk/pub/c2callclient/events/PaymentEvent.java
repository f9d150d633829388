/* Stand-in for the VoIP SDK's PaymentEvent, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.c2callclient.events;

import com.belmevia.sdk.pub.common.SCMoneyAmount;

public class PaymentEvent extends SCEvent {

	public PaymentEvent(SCMoneyAmount amount, String token) {
		super(C2CallEventType.Payment, SCEventSource.APP);
	}
}
