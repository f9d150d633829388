/* Stand-in for the VoIP SDK's C2CallSdk, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.core;

import android.content.Context;

import com.belmevia.sdk.pub.call.incoming.IIncomingCallHandler;
import com.belmevia.sdk.pub.gui.core.controller.IViewDescriptionFactory;
import com.belmevia.sdk.pub.gui.core.controller.SCViewDescriptionFactory;
import com.belmevia.sdk.pub.notifictaions.INotifier;

/**
 * The SDK's entry point. The context is the one SCCoreFacade.startServices was given.
 */
public class C2CallSdk {

	/**
	 * No proximity sensor is driven here.
	 */
	public static class ProximityHandler {
		public void start() {
		}

		public void stop() {
		}
	}

	private static final C2CallSdk instance = new C2CallSdk();
	private static final IViewDescriptionFactory viewDescriptions = new SCViewDescriptionFactory();

	private final ProximityHandler proximityHandler = new ProximityHandler();
	private volatile Context context;
	private volatile IIncomingCallHandler incomingCallHandler;
	private volatile INotifier notifier;

	public static C2CallSdk instance() {
		return instance;
	}

	public static Context context() {
		return instance.context;
	}

	public static IViewDescriptionFactory vd() {
		return viewDescriptions;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Called by the stand-in SCCoreFacade when services start.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	public boolean isDebug() {
		return false;
	}

	public ProximityHandler getProximityHandler() {
		return proximityHandler;
	}

	public void setIncomingCallHandler(IIncomingCallHandler handler) {
		this.incomingCallHandler = handler;
	}

	public void setNotifier(INotifier notifier) {
		this.notifier = notifier;
	}

	public IIncomingCallHandler getIncomingCallHandler() {
		return incomingCallHandler;
	}

	public INotifier getNotifier() {
		return notifier;
	}
}
