/* Stand-in for the VoIP SDK's SCVideoCallController, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.gui.videocall.controller;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.belmevia.sdk.pub.gui.core.controller.IControllerRequestListener;
import com.belmevia.sdk.pub.gui.core.controller.SCViewDescription;
import com.belmevia.sdk.pub.video.IVideoSlave;

/**
 * Without the video engine there is no video to show: the controller only keeps its activity.
 */
public class SCVideoCallController implements IVideoCallController {
	private Activity activity;

	public SCVideoCallController(View view, SCViewDescription viewDescription) {
	}

	@Override
	public Activity getContext() {
		return activity;
	}

	@Override
	public Fragment getFragment() {
		return null;
	}

	@Override
	public IControllerRequestListener getRequestListener() {
		return null;
	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		this.activity = activity;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onBackPressed() {
		if (activity != null) {
			activity.finish();
		}
	}

	@Override
	public void setVideoSlave(IVideoSlave videoSlave) {
	}

	@Override
	public void startVideo() {
	}
}
