/*
 * Handles Flurry ad events for one container view. The context and container are held by weak
 * references, so the listener does not keep them alive. Each callback that uses them rereads the
 * references and does nothing once the context has been collected. The remaining callbacks only
 * log.
 */
package com.belmevia.sdk.thirdparty.flurry;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;

import java.lang.ref.WeakReference;

/**
 * This is a listener implementation for the flurry ads. It displays a received ad in the given
 * view and removes the ad view if it was closed.
 */
final class FlurryAdListenerImpl implements FlurryAdListener {

	private final WeakReference<Context> contextRef;
	private final WeakReference<ViewGroup> viewRef;
	
	public FlurryAdListenerImpl(Context context, ViewGroup view) {
		super();
		this.contextRef = new WeakReference<Context>(context);
		this.viewRef = new WeakReference<ViewGroup>(view);
	}

	@Override
	public void onAdClicked(String arg0) {
		Log.d("fc_flurry", "FlurryAddListenerImpl.onAdClicked()");
	}

	@Override
	public void onAdClosed(String arg0) {
		Log.d("fc_flurry", "FlurryAddListenerImpl.onAdClosed()");
	
		final Context context = this.contextRef.get();
		final ViewGroup view = this.viewRef.get();
		
		// Removes the container itself, not only the ad, from its parent; a container without a
		// parent is left as it is.
		if(context != null && view != null &&  view.getParent() != null) {
			((ViewGroup)view.getParent()).removeView(view);
		}
	}

	@Override
	public void onAdOpened(String arg0) {
		Log.d("fc_flurry", "FlurryAddListenerImpl.onAdOpened()");
	}

	@Override
	public void onApplicationExit(String arg0) {
		Log.d("fc_flurry", "FlurryAddListenerImpl.onApplicationExit()");
	}

	@Override
	public void onRenderFailed(String arg0) {
		Log.d("fc_flurry", "FlurryAddListenerImpl.onVideoCompleted()");
	}

	@Override
	public void onVideoCompleted(String arg0) {		
	}

	@Override
	public boolean shouldDisplayAd(String arg0, FlurryAdType arg1) {
		Log.d("fc_flurry", "FlurryAddListenerImpl.shouldDisplayAd()");
		// Every ad type is accepted.
		return true;
	}

	@Override
	public void spaceDidFailToReceiveAd(String arg0) {
		Log.d("fc_flurry", "FlurryAddListenerImpl.spaceDidReceiveAd()");	
	}

	@Override
	public void spaceDidReceiveAd(String space) {
		Log.d("fc_flurry", "FlurryAddListenerImpl.spaceDidReceiveAd() - context: " + this.contextRef.get());		

		final Context context = this.contextRef.get();
		if(context != null) {
			final ViewGroup view = this.viewRef.get();
			if(view == null) {
				// If the container was collected, the ad still goes into a new FrameLayout that is
				// attached to nothing, so nothing appears on screen.
				FrameLayout dummy = new FrameLayout(context);
				FlurryAds.displayAd(context, space, dummy);
			}
			else {
				FlurryAds.displayAd(context, space, view);		
			}
		}
		
	}

}
