/* Stand-in for the VoIP SDK's IIncomingCallHandler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.call.incoming;

import android.content.Context;

import com.belmevia.sdk.pub.common.SCIncomingCallData;

public interface IIncomingCallHandler {
	void onIncomingCall(Context context, SCIncomingCallData callData);
}
