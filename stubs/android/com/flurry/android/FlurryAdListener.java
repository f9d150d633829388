/* Stand-in for Flurry's legacy ad API's FlurryAdListener, which no registry serves: only the members this project calls. */
package com.flurry.android;

public interface FlurryAdListener {

	void onAdClicked(String space);

	void onAdClosed(String space);

	void onAdOpened(String space);

	void onApplicationExit(String space);

	void onRenderFailed(String space);

	void onVideoCompleted(String space);

	boolean shouldDisplayAd(String space, FlurryAdType type);

	void spaceDidFailToReceiveAd(String space);

	void spaceDidReceiveAd(String space);
}
