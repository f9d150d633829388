/*
 * Creates and removes the app's call notifications. setNotificationForCall fills in a missing
 * display name from friend data and builds a call-screen intent. buildNotification posts an
 * ongoing in-call notification whose tap reopens the call screen. buildMissedCallNotification
 * looks up the caller in a background job, then adds call-back and dismiss actions on the main
 * thread and posts under the missed-call id. removeNotification cancels by id, as
 * CallListenerRegister does on hang-up, decline and group-call end.
 */
package com.belrarex.zula.voice.c2call_wrapper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.belmevia.sdk.pub.db.data.SCFriendData;
import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.belrarex.zula.R;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.voice.policies.NotificationDefaultReceiver;
import com.belrarex.zula.voice.screens.CallActivity;
import com.belrarex.zula.voice.screens.CallRequest;

public class CallNotificationHandler {
	public static final String C_2_C_MISSED = "C2CMissed";
	Context context;
	public CallNotificationHandler(Context cxt) {
		this.context = cxt;
	}



	public void setNotificationForCall(String id, String displayName) {

		// Uses the friend's display name only when StrUtils.allValid rejects the given one and the
		// friend is known; otherwise the given value stays.
		if(!StrUtils.allValid(displayName)){
			SCFriendData friendData = C2CallInterface.getFriendData(id);
			if(friendData !=null){
				displayName = friendData.getDisplayName();
			}
		}

		// The request is always marked as a group call, with the given id as its target.
		Intent intent = CallActivity.intentToStartTheActivity(context, new CallRequest().setGroupCall(true).setToC2CId(id).setDisplayName(displayName));
		String EVENT_UNIQUE_KEY = "CallerUniqueId";
		String CHANNEL_ID = "In progress";
		buildMeetingNotification(EVENT_UNIQUE_KEY,
				displayName,
				CHANNEL_ID,
				android.R.drawable.sym_call_outgoing, intent);
	}

	public void buildMeetingNotification(String key, String callerName, String channelId, int signId, Intent intent) {
	}

	/**
	 * Posts the ongoing-call notification under id 5123; tapping it reopens the call screen.
	 * Request code 5123 with FLAG_UPDATE_CURRENT means a later call updates the extras of the pending
	 * intent that already exists, and leaves the missed call's one alone.
	 */
	public void buildNotification(String displayName, String farEndC2CallId, String farEndProfilePic) {
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
		notificationBuilder.setSmallIcon(android.R.drawable.sym_action_call)
				.setContentTitle("Call is active")
				.setContentText(displayName);

		// Reads the group flag from the state machine's shared Insights when the notification is
		// built, so the tap intent reflects the call kind recorded at that moment.
		Intent intent = CallActivity.createIntentForStarting(context, false, C2CallStateMachine.getInstance().getInsights().isGroupCall(), farEndC2CallId, displayName, farEndProfilePic);
		PendingIntent contentIntent = PendingIntent.getActivity(context, NotificationDefaultReceiver.CALL_NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(contentIntent);
		notificationBuilder.setOngoing(true);
		NotificationManager  notificationMan = (NotificationManager)context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		notificationMan.notify(NotificationDefaultReceiver.CALL_NOTIFICATION_ID, notificationBuilder.build());
	}

	/**
	 * Cancelling an id with nothing posted under it has no effect.
	 */
	public void removeNotification(int notificationId) {

		NotificationManager  notificationMan = (NotificationManager)context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		notificationMan.cancel(notificationId);

	}

	public void buildMissedCallNotification(String id, CharSequence title, CharSequence msg, int smallIcon) {
		// The builder is set up on the calling thread; the actions are added and the notification
		// posted later on the main thread, after the lookup.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
		notificationBuilder.setSmallIcon(smallIcon)
				.setContentTitle(title)
				.setContentText(msg);

		JobManager jm = new JobManager();
		jm.submit(new Runnable() {
			@Override
			public void run() {
				// Starts from the given title as the display name; String.valueOf turns the
				// CharSequence into the String the request needs.
				final CallRequest callRequest = new CallRequest().setGroupCall(false).setToC2CId(id).setDisplayName(String.valueOf(title));

				try{
					// Any exception from this lookup is swallowed, so the notification is still
					// posted with the title-only request.
					SCFriendData userInfo = SCCoreFacade.instance().getUserInfo(id);
					if(userInfo != null){
						if(!StrUtils.allValid(callRequest.getDisplayName())){
							callRequest.setDisplayName(userInfo.getDisplayName());
						}
						if(StrUtils.allValid(userInfo.getEmail())){
							// Keeps the part of the email before the first @; for example, an
							// email of the form name@domain gives name.
							String purpleId = userInfo.getEmail().split("@")[0];
							callRequest.setPurpleId(purpleId);
						}
					}
				}catch (Exception ignored){}

				// Hands the rest of the work back to the main thread once the background lookup
				// has finished.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						//start call
						Intent callBackIntent = CallActivity.intentToStartTheActivity(context, callRequest).putExtra("CancelNotificationExtra", true).putExtra("CancelIdExtra", NotificationDefaultReceiver.MISSED_CALL_ID);
						//cancel notification
						Intent removeNotificationIntent = new Intent().setAction("com.belrarex.zula.REMOVE_NOTIFICATION").putExtra("CancelIdExtra", NotificationDefaultReceiver.MISSED_CALL_ID);

						// FLAG_CANCEL_CURRENT with request code 49374 replaces earlier pending intents
						// of the same kind, so only the newest missed call's buttons stay live.
						// Both intents carry 49374 so the notification can be cancelled by id.
						PendingIntent callBack = PendingIntent.getActivity(context, NotificationDefaultReceiver.MISSED_CALL_ID, callBackIntent, PendingIntent.FLAG_CANCEL_CURRENT);
						// Carries the missed-call id in CancelIdExtra, the same extra the
						// call-back intent sets.
						PendingIntent removeNotification = PendingIntent.getBroadcast(context, 0, removeNotificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

						notificationBuilder.addAction(android.R.drawable.sym_action_call, context.getString(R.string.call_back), callBack);
						notificationBuilder.addAction(android.R.drawable.ic_delete, context.getString(R.string.cancel), removeNotification);
						// Not ongoing, so the user can swipe the missed-call notification away.
						notificationBuilder.setOngoing(false);
						NotificationManager  notificationMan = (NotificationManager)context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
						notificationMan.notify(NotificationDefaultReceiver.MISSED_CALL_ID, notificationBuilder.build());
					}
				});

			}
		});


	}
}
