/*
 * Connects the call state machine to the app's sounds, call screen and notifications, and guards
 * VoIP calls against cellular calls. init() registers a singleton CallEventHandler with
 * C2CallStateMachine. That handler turns SDK call events into ring-back and disconnect sounds,
 * call-screen launches and notification removal. A phone-state receiver, registered once per
 * process, mutes the microphone while the phone rings, hangs up the VoIP call when a cellular call
 * goes off-hook, and unmutes otherwise.
 */
package com.belrarex.zula.voice.c2call_wrapper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.belmevia.sdk.pub.common.SCCallStatus;
import com.belmevia.sdk.pub.core.C2CallSdk;
import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.belmevia.sdk.pub.facade.SCMediaFacade;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.voice.policies.NotificationDefaultReceiver;
import com.belrarex.zula.voice.screens.CallActivity;

import java.util.Arrays;
import java.util.HashSet;

public class CallListenerRegister {

	/**
	 * Static, so the receiver is registered only once, against the application context, however
	 * often init() runs.
	 */
	private static BroadcastReceiver phoneStateReceiver;

	public void init(Context context) {
		C2CallStateMachine.C2CallHandler callEventHandler = CallEventHandler.getInstance(context);
		// The state machine holds handlers weakly; the static self field in CallEventHandler keeps
		// this one reachable. Identity de-duplication keeps a single entry across repeated init()
		// calls.
		C2CallStateMachine.getInstance().addHandler(callEventHandler);
		C2CallSdk.instance().setNotifier(new NotifierHandler());
		if (phoneStateReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
			phoneStateReceiver = new CallEventHandler.OnPhoneStateChangeListener();
			context.getApplicationContext().registerReceiver(phoneStateReceiver, filter);
		}

	}

	private static class CallEventHandler implements C2CallStateMachine.C2CallHandler {

		private static CallEventHandler self;
		private Context context;

		public CallEventHandler(Context context) {
			this.context = context;
			// The noSoundStates field initializer runs before this constructor body, so the set
			// already exists here.
			noSoundStates.addAll(Arrays.asList(
					SCCallStatus.Connected       ,
					SCCallStatus.Decline       ,
					SCCallStatus.Hungup       ,
					SCCallStatus.Busy       ,
					SCCallStatus.PaymentRequered ,
					SCCallStatus.TemporaryUnavailable ,
					SCCallStatus.Error ));
		}

		final HashSet<SCCallStatus> noSoundStates = new HashSet<>();

		@Override
		public void onStatusEvent(SCCallStatus callEvent, String callerId, C2CallStateMachine.Insights insights) {

			// Ringing starts the ring-back tone, and any status in noSoundStates stops sounds.
			// Hang-up or decline then also plays the disconnect sound and removes the call
			// notification.
			if(callEvent == SCCallStatus.Ringing) {
				SoundsManager.getInstance().signalForRingBack(context);
			}else if(noSoundStates.contains(callEvent)){
				SoundsManager.getInstance().stopSounds(context);
			}

			if (callEvent == SCCallStatus.Hungup || callEvent == SCCallStatus.Decline) {
				SoundsManager.getInstance().signalForDisconnectSound(context);
				new CallNotificationHandler(context).removeNotification(NotificationDefaultReceiver.CALL_NOTIFICATION_ID);
			}
		}

		@Override
		public void onIncomingCall(String callerId, boolean isGroupCall, C2CallStateMachine.Insights insights) {
			// A cellular call in any non-idle state, ringing or off-hook, makes this hang up the
			// VoIP call instead of opening the call screen.
			if(isPhoneCallActive()) {
				SCCoreFacade.instance().hangup();
				return;
			}
			CallActivity.startTheCallActivity(context, isGroupCall, callerId);
		}

		@Override
		public void onGroupCallTerminated(String callerId, C2CallStateMachine.Insights insights) {
			new CallNotificationHandler(context.getApplicationContext()).removeNotification(NotificationDefaultReceiver.CALL_NOTIFICATION_ID);
			CallActivity.stopTheCallActivity(context, callerId);
		}

		public boolean isPhoneCallActive() {
			return getCallState(context) != TelephonyManager.CALL_STATE_IDLE;
		}

		public static int getCallState(Context context) {
			TelephonyManager telephonyManager =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager.getCallState();
		}

		/**
		 * Reuses the single instance but swaps in the latest context on each call.
		 */
		public static CallEventHandler getInstance(Context context) {
			if (self == null) {
				self = new CallEventHandler(context);
			}
			self.context = context;
			return self;
		}

		public static class OnPhoneStateChangeListener extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Read on the receiving thread and captured as final; the job then acts on this
				// snapshot.
				final int callState = getCallState(context);
				new JobManager().submit(new Runnable() {
					@Override
					public void run() {

						if (callState == TelephonyManager.CALL_STATE_RINGING) {
							// Incoming call detected
							SCMediaFacade.instance().setMuteMicrophone(true);
						} else if (callState == TelephonyManager.CALL_STATE_OFFHOOK) {
							// A call is dialing, active or on hold
							SCCoreFacade.instance().hangup();
						} else {
							SCMediaFacade.instance().setMuteMicrophone(false);
						}
					}
				});
			}
		}
	}
}
