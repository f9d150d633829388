/* Stand-in for the VoIP SDK's IVideoCallController, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.gui.videocall.controller;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.belmevia.sdk.pub.gui.core.controller.IController;
import com.belmevia.sdk.pub.video.IVideoSlave;

public interface IVideoCallController extends IController {

	void onCreate(Activity activity, Bundle savedInstanceState);

	void onStart();

	void onResume();

	void onPause();

	void onStop();

	void onDestroy();

	void onConfigurationChanged(Configuration newConfig);

	void onBackPressed();

	void setVideoSlave(IVideoSlave videoSlave);

	void startVideo();
}
