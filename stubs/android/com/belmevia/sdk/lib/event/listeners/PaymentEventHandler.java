/* Stand-in for the VoIP SDK's PaymentEventHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.event.listeners;

import android.content.Context;

public class PaymentEventHandler extends BaseEventListener {

	public PaymentEventHandler(SdkEventListener parent, Context context) {
		super(parent);
	}
}
