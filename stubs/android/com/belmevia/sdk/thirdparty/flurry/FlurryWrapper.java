/* Stand-in for the VoIP SDK's FlurryWrapper, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.thirdparty.flurry;

import android.content.Context;

import com.belmevia.sdkextra.pub.IFlurry;

/**
 * The analytics library is not part of this build, so it is never available and does nothing.
 */
public final class FlurryWrapper implements IFlurry {

	public static boolean isAvailable() {
		return false;
	}

	@Override
	public void onStartSession(Context context, String appId) {
	}

	@Override
	public void onEndSession(Context context) {
	}

	@Override
	public void onEvent(String name) {
	}
}
