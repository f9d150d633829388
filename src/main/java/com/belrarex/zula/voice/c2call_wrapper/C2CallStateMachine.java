/*
 * Keeps one process-wide record of the VoIP call state and passes SDK call events on to registered
 * handlers. start() hooks three inner objects into the SDK: an event listener, an incoming-call
 * handler and a notifier. Each of them updates the shared Insights object before the dispatch
 * helpers hand that same object to every live handler. Handlers are held by weak reference, so a
 * caller must keep its own strong reference or its handler drops out. No handler hears anything
 * until start() has registered the SDK callbacks.
 */
package com.belrarex.zula.voice.c2call_wrapper;

import android.content.Context;
import android.util.Log;

import com.belmevia.sdk.pub.c2callclient.events.ErrorEvent;
import com.belmevia.sdk.pub.c2callclient.events.SCEventSource;
import com.belmevia.sdk.pub.call.incoming.IIncomingCallHandler;
import com.belmevia.sdk.pub.common.SCCallStatus;
import com.belmevia.sdk.pub.common.SCGroupCall;
import com.belmevia.sdk.pub.common.SCIncomingCallData;
import com.belmevia.sdk.pub.common.SCOnlineStatus;
import com.belmevia.sdk.pub.core.C2CallSdk;
import com.belmevia.sdk.pub.db.data.SCFriendData;
import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.belmevia.sdk.pub.facade.SCEventListenerFacade;
import com.belmevia.sdk.pub.notifictaions.BaseNotification;
import com.belmevia.sdk.pub.notifictaions.SCNotifier;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class C2CallStateMachine {

	/**
	 * Created eagerly when the class loads, so getInstance() never returns null and every caller
	 * shares one Insights object and one handler list.
	 */
	private static C2CallStateMachine instance = new C2CallStateMachine();
	public static final String C_2_CALL_CALLBACKS_LOG_TAG = "C2CallCallbacks";
	/**
	 * Mutable snapshot of the last known call state; the same instance is passed to every handler
	 * callback, so handlers see the updates made just before dispatch.
	 */
	private Insights insights = new Insights();
	/**
	 * Weak references let handlers be garbage collected without an explicit remove;
	 * getKosherHandlers() prunes the cleared entries lazily.
	 */
	private ArrayList<WeakReference<C2CallHandler>> handlers = new ArrayList<WeakReference<C2CallHandler>>();

	public Insights getInsights() {
		return insights;
	}

	public static C2CallStateMachine getInstance() {
		return instance;
	}

	private C2CallStateMachine() {
	}

	/**
	 * Each call creates and registers new listener, incoming-call and notifier objects, and
	 * returns this so it can be chained after getInstance().
	 */
	public C2CallStateMachine start() {
		SCCoreFacade.instance().addEventListener(new CallListener());
		C2CallSdk.instance().setIncomingCallHandler(new IncomingCallHandler());
		C2CallSdk.instance().setNotifier(new NotificationsHandler());
		return this;
	}

	public void setGroupCall(boolean v) {
		insights.setGroupCall(v);
	}

	public static interface C2CallHandler {

		public void onStatusEvent(SCCallStatus callEvent, String callee, Insights insights);

		public void onIncomingCall(String callerId, boolean isGroupCall, Insights insights);

		public void onGroupCallTerminated(String callerId, Insights insights);

	}


	/**
	 * Ignores null and skips a handler that is already present by identity (==, not equals), so
	 * registering the same object twice keeps one entry. The scan through getKosherHandlers() also
	 * prunes cleared references as a side effect.
	 */
	public C2CallStateMachine addHandler(C2CallHandler callHandler) {
		trace("Add Handler");
		if (callHandler != null) {
			for (C2CallHandler i : getKosherHandlers()) {
				if (i == callHandler) {
					return this;
				}
			}
			handlers.add(new WeakReference<C2CallHandler>(callHandler));
		}
		return this;
	}

	/**
	 * Drops every entry that points to the given handler and, in the same pass, every entry whose
	 * referent was already collected.
	 */
	public C2CallStateMachine removeHandler(C2CallHandler callHandler) {
		for (Iterator<WeakReference<C2CallHandler>> iterator = handlers.iterator(); iterator.hasNext(); ) {
			WeakReference<C2CallHandler> current = iterator.next();
			C2CallHandler handler = current.get();
			if (handler != null && handler != callHandler) {
				continue;
			}
			iterator.remove();
		}
		return this;
	}

	/**
	 * Returns strong references to the live handlers as a new list and removes cleared weak
	 * references from the field. Dispatch loops iterate this copy, so a handler that adds or
	 * removes handlers during its callback does not disturb the iteration.
	 */
	private ArrayList<C2CallHandler> getKosherHandlers() {
		ArrayList<C2CallHandler> handlers = new ArrayList<>();
		for (Iterator<WeakReference<C2CallHandler>> iterator = this.handlers.iterator(); iterator.hasNext(); ) {
			WeakReference<C2CallHandler> current = iterator.next();
			C2CallHandler handler = current.get();
			if (handler == null) {
				iterator.remove();
			} else {
				handlers.add(handler);
			}
		}
		return handlers;
	}


	/**
	 * Inner (non-static) class tied to the singleton; only the SDK callbacks in this class and
	 * setGroupCall() write its fields, and its setters return this for chaining.
	 */
	public class Insights {

		private CallStatus callStatus;
		private SCOnlineStatus onlineStatus;
		private String lastCallee;
		private boolean incomingCall;
		private boolean groupCall;
		private SCGroupCall lastGroupEvent;
		private SCEventSource source;


		public Insights setOnlineStatus(SCOnlineStatus onlineStatus) {
			this.onlineStatus = onlineStatus;
			return this;
		}

		public SCOnlineStatus getOnlineStatus() {
			return onlineStatus;
		}

		public Insights setCallStatus(CallStatus callStatus) {
			this.callStatus = callStatus;
			return this;
		}

		public CallStatus getCallStatus() {
			return callStatus;
		}

		public Insights setLastCallee(String lastCallee) {
			this.lastCallee = lastCallee;
			return this;
		}

		public String getLastCallee() {
			return lastCallee;
		}

		public Insights setIncomingCall(boolean incomingCall) {
			this.incomingCall = incomingCall;
			return this;
		}

		public boolean isIncomingCall() {
			return incomingCall;
		}

		public Insights setGroupCall(boolean isGroup) {
			this.groupCall = isGroup;
			return this;
		}

		public boolean isGroupCall() {
			return groupCall;
		}

		public Insights setLastGroupEvent(SCGroupCall event) {
			this.lastGroupEvent = event;
			return this;
		}

		public SCGroupCall getLastGroupEvent() {
			return lastGroupEvent;
		}

		public Insights setSource(SCEventSource source) {
			this.source = source;
			return this;
		}

		public SCEventSource getSource() {
			return source;
		}

		/**
		 * Treats a null status (nothing seen yet) as idle, along with the listed terminal and idle
		 * states; RINGING_IN and every other status count as busy. IncomingCallHandler relies on
		 * this to decide whether to announce a new call.
		 */
		public boolean isIdle() {
			return getCallStatus() == null || getCallStatus() == CallStatus.ERROR || getCallStatus() == CallStatus.HUNG_UP
					|| getCallStatus() == CallStatus.IDLE || getCallStatus() == CallStatus.DECLINED
					|| getCallStatus() == CallStatus.BUSY || getCallStatus() == CallStatus.TEMPORARILY_UNAVAILABLE;
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		Log.w(getClass().getSimpleName(), "--- FINALIZE ---");
	}

	private C2CallStateMachine callOnState(String callerId, SCCallStatus callEvent) {
		for (C2CallHandler c : getKosherHandlers()) {
			c.onStatusEvent(callEvent, callerId, insights);
		}
		return this;
	}

	/**
	 * Notifies each live handler; the group flag only chooses the log line and is passed through
	 * unchanged.
	 */
	private C2CallStateMachine callOnIncomingCall(String callerId, boolean isGroupCall) {
		ArrayList<C2CallHandler> handlers = getKosherHandlers();

		if (isGroupCall) {
			Log.d(C_2_CALL_CALLBACKS_LOG_TAG, "OnIncomingGroupCall " + this.handlers.size() + " handlers, " + handlers.size() + " are alive");
		} else {
			Log.d(C_2_CALL_CALLBACKS_LOG_TAG, "OnIncomingCall " + this.handlers.size() + " handlers, " + handlers.size() + " are alive");
		}

		for (C2CallHandler c : handlers) {
			c.onIncomingCall(callerId, isGroupCall, insights);
		}
		return this;
	}

	private C2CallStateMachine callOnGroupCallTerminated(String groupId) {
		for (C2CallHandler c : getKosherHandlers()) {
			c.onGroupCallTerminated(groupId, insights);
		}
		return this;
	}


	private class CallListener extends SCEventListenerFacade {

		@Override
		public void onFinishedInitialization() {
			super.onFinishedInitialization();
			trace(getClass().getSimpleName());
		}

		@Override
		public void onGroupCallEvent(SCGroupCall scGroupCall) {
			super.onGroupCallEvent(scGroupCall);
			trace(getClass().getSimpleName());
			insights.setLastGroupEvent(scGroupCall);
		}

		@Override
		public void onGroupCallStarted(String callerId, SCEventSource source) {
			super.onGroupCallStarted(callerId, source);
			trace(getClass().getSimpleName());
			// Group calls are always reported as incoming; callStatus is left as it was, and only
			// the callee and the flags change.
			insights.setIncomingCall(true).setLastCallee(callerId)
					.setGroupCall(true);
			callOnIncomingCall(callerId, true);
		}

		@Override
		public void onGroupCallTerminated(String groupId, SCEventSource sourceType) {
			super.onGroupCallTerminated(groupId, sourceType);
			trace(getClass().getSimpleName());
			// Clears the caller and both flags so that a later single call does not inherit group
			// state; callStatus is not touched.
			insights.setIncomingCall(false).setLastCallee(null)
					.setGroupCall(false);
			callOnGroupCallTerminated(groupId);
		}

		@Override
		public void onIncomingCall(String callerId, SCCallStatus callEvent, boolean isVideo) {
			super.onIncomingCall(callerId, callEvent, isVideo);
			trace(getClass().getSimpleName());
			// Returns before touching insights, so while the SDK reports a running call the
			// recorded state stays on that call and no handler hears about the new one.
			if(SCCoreFacade.instance().isCallRunning()) {
				Log.d(C_2_CALL_CALLBACKS_LOG_TAG, "call already running, ignoring");
				return;
			}
			insights.setCallStatus(CallStatus.RINGING_IN).setLastCallee(callerId).setIncomingCall(true)
					.setGroupCall(false);
			callOnIncomingCall(callerId, false);
		}

		@Override
		public void onCallStatusChanged(String callerId, SCCallStatus callEvent) {
			super.onCallStatusChanged(callerId, callEvent);
			trace(getClass().getSimpleName());
			Log.d(C_2_CALL_CALLBACKS_LOG_TAG, "onCallStatusChanged callee=" + callerId + " status=" + callEvent.name());
			// Maps the SDK status onto CallStatus and records it before dispatch, so handlers that
			// read insights see the new status; handlers themselves get the raw SDK value.
			insights.setCallStatus(CallStatus.valueOf(callEvent)).setLastCallee(callerId);
			callOnState(callerId, callEvent);
		}

		@Override
		public void onNotifyStatusChanged(SCOnlineStatus status) {
			super.onNotifyStatusChanged(status);
			trace(getClass().getSimpleName());
			insights.setOnlineStatus(status);
		}

		@Override
		public void onUpdateFriends(List<SCFriendData> friends) {
			super.onUpdateFriends(friends);
			trace(getClass().getSimpleName());
			String log = "onUpdateFriends\n";
			// Builds one log line per entry, labelled GROUP when the entry carries group info and
			// friend otherwise.
			for (SCFriendData f : friends) {
				String pre = f.getGroupInfo() != null ? "GROUP" : "friend";
				log += pre + ": " + f.getDisplayName() + " ID: " + f.getId() + " Email: " + f.getEmail() + "\n";
			}
			Log.d(C_2_CALL_CALLBACKS_LOG_TAG, log);
		}

		@Override
		public void onError(ErrorEvent e) {
			super.onError(e);

		}

	}

	private class IncomingCallHandler implements IIncomingCallHandler {

		@Override
		public void onIncomingCall(Context context, SCIncomingCallData callData) {
			trace(getClass().getSimpleName());
			String callerId = callData.callerId;
			// Must be computed before the status is overwritten with RINGING_IN below, or the call
			// would always look busy. For example, a status of CONNECTED gives alreadyBusy true:
			// insights still switch to the new caller, but no handler is notified.
			boolean alreadyBusy = !insights.isIdle();
			insights.setCallStatus(CallStatus.RINGING_IN)
					.setLastCallee(callerId).setIncomingCall(true).setGroupCall(false);

			if (!alreadyBusy) {
				callOnIncomingCall(callerId, false);
			}
		}
	}

	/**
	 * Logs the stack frames whose class name matches the regular expression .*zula.* followed by
	 * handlerName. For example, passing CallListener keeps the frames of the inner CallListener
	 * class. The name is used as a regex, so special characters in it change what matches.
	 */
	private void trace(String handlerName) {
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		StringBuilder stringBuilder = new StringBuilder();
		for (StackTraceElement t : trace) {
			if (t.getClassName().matches(".*zula.*" + handlerName)) {
				stringBuilder.append(t.getClassName()).append(":").append(t.getMethodName()).append(" at (").append(t.getFileName()).append(":").append(t.getLineNumber()).append(")\n");
			}
		}
		Log.d(C_2_CALL_CALLBACKS_LOG_TAG, stringBuilder.toString());
	}


	private class NotificationsHandler extends SCNotifier {

		@Override
		public String getTitle(Context context, BaseNotification notification) {
			// Records the source of each notification whose title the SDK asks for, then keeps the
			// default title.
			insights.setSource(notification.getSource());
			return super.getTitle(context, notification);
		}
	}
}
