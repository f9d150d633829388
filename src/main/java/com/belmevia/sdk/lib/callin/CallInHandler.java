/*
 * Listens for incoming-call data changes and turns each one into a call to the configured
 * incoming-call handler. Construction registers the instance as a data-changed listener on the
 * call-in manager. When a change reports a new interlocutor, a separate thread resets the global
 * call pane data, builds an SCIncomingCallData from the call-in data and passes it to the handler
 * together with the SDK context. One static instance is kept: getInstance creates it lazily, and
 * reset unregisters the old instance and moves its handler to a fresh one.
 */
package com.belmevia.sdk.lib.callin;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.lib.globalcallpane.CallPaneData;
import com.belmevia.sdk.lib.globalcallpane.callin.CallInData;
import com.belmevia.sdk.lib.messaging.transfer.ManagerLocator;
import com.belmevia.sdk.pub.call.incoming.IIncomingCallHandler;
import com.belmevia.sdk.pub.call.incoming.SCIncomingCallHandler;
import com.belmevia.sdk.pub.common.SCIncomingCallData;
import com.belmevia.sdk.pub.core.C2CallSdk;
import com.belmevia.sdk.pub.data.IDataChangedListener;
import com.belmevia.sdk.pub.video.VideoManager;

public final class CallInHandler implements IDataChangedListener{
	
	/**
	 * Starts as an SCIncomingCallHandler; setIncomingCallHandler can replace it, and a null value
	 * turns off dispatch because run checks it before calling.
	 */
	private IIncomingCallHandler incomingCallHandler = new SCIncomingCallHandler();
	/**
	 * Does the dispatch away from the listener's calling thread, so onDataChanged returns as soon
	 * as the thread has started.
	 */
	private final class CallInThread extends Thread {

		private final CallInData				callInData;
		
		public CallInThread(CallInData callInData){
			this.callInData = callInData;
		}
		
		@Override
		public void run() {
			Ln.d("fc_tmp", "CallinHandler.onDataChanged() - Incoming Call");
			// Resetting the call pane data is best effort: any exception is printed and the
			// incoming call is still dispatched.
			try {
				final CallPaneData data = ManagerLocator.getGlobalCallPane().getData();
				
				if(data != null) data.reset();
			}
			catch(Exception e){e.printStackTrace();}
			
			final SCIncomingCallData data = new SCIncomingCallData();
			Ln.d("fc_tmp", "%s is calling.", callInData.getInterlocutor());
			// Video is offered only when the call asks for it and the device reports video as
			// available; a video call on a device without video arrives as audio.
			data.isVideoCall =  ( callInData.isVideoCall() && VideoManager.isVideoAvailable());
			data.callerId = callInData.getCallerId();
			Ln.d("fc_tmp", "CallInHandler.onDataChanged() - data: %s", data);
			
			if(incomingCallHandler != null) 
				incomingCallHandler.onIncomingCall(C2CallSdk.instance().getContext(), data);
		}
	}

	@Override
	public void onDataChanged(Object data) {
		// A payload of any other type throws ClassCastException here.
		final CallInData callInData = (CallInData) data;
		Ln.d("fc_tmp", "CallinHandler.onDataChanged() - %s", Thread.currentThread().getName());
		// Only a change of the Interlocutor field starts a dispatch thread; changes to other
		// fields are ignored.
		if (callInData != null && callInData.hasChanged(CallInData.Field.Interlocutor)) {
			new CallInThread(callInData).start();
			
		}
	}

	private static CallInHandler 		instance;

	private CallInHandler(){
		init();
	}
	
	private void init() {
		// A failed registration is printed, and the instance then receives no call-in events.
		try {
			ManagerLocator.getCallInManager().addDataChangedListener(this, false);
			Ln.d("fc_tmp", "CallinHandler.init()");
		}
		catch(Exception e){e.printStackTrace();}
		
	}
	
	/**
	 * Copies the current handler before replacing the instance, so a handler set by the app, null
	 * included, survives the reset; with no earlier instance the new one keeps its default
	 * handler.
	 */
	public static void reset() {
		IIncomingCallHandler incomingCallHandler = null;
		boolean has = false;
		if(instance != null){
			incomingCallHandler = instance.incomingCallHandler;
			has = true;
            ManagerLocator.getCallInManager().removeDataChangedListener(instance);
		}
		instance = new CallInHandler();
		if(has == true){
			instance.incomingCallHandler = incomingCallHandler;
		}
			
	}
	
	public static CallInHandler getInstance(){
		if(instance == null)
			instance = new CallInHandler();
		return instance;
	}
	
	public void setIncomingCallHandler(IIncomingCallHandler value){
		this.incomingCallHandler = value;
	}
}
