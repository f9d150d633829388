/* Stand-in for the VoIP SDK's BaseActivityReceiver, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Finishes its activity when the finish-all broadcast arrives.
 */
public class BaseActivityReceiver extends BroadcastReceiver {
	private final Activity activity;

	public BaseActivityReceiver(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.finish();
	}
}
