/* Stand-in for the VoIP SDK's SCIncomingCallHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.call.incoming;

import android.content.Context;

import com.belmevia.sdk.pub.common.SCIncomingCallData;

/**
 * Default handler: without the SIP engine an incoming call is not shown.
 */
public class SCIncomingCallHandler implements IIncomingCallHandler {

	@Override
	public void onIncomingCall(Context context, SCIncomingCallData data) {
	}
}
