/* Stand-in for the VoIP SDK's support library's IFlurry, which no registry serves: only the members this project calls. */
package com.belmevia.sdkextra.pub;

import android.content.Context;

public interface IFlurry {

	void onStartSession(Context context, String appId);

	void onEndSession(Context context);

	void onEvent(String name);
}
