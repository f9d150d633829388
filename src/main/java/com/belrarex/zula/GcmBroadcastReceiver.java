/*
 * Receives push broadcasts, logs every extra as a key:value line, and hands work to
 * GcmIntentService. A PLAY_SOUND action forwards the received intent itself to the service and
 * returns without setting a result code. Otherwise, when extras exist, the GCM message type
 * decides the path: send errors and server deletions are only logged, while a regular message has
 * its "aps" and "p" strings copied into a new service intent. isC2CallGcmMessage only affects
 * logging.
 */
package com.belrarex.zula;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.utils.logging.LogUtils;
import com.belrarex.zula.utils.type_utils.StrUtils;

public class GcmBroadcastReceiver extends BroadcastReceiver
{
	/**
	 * True only when the project id resource passes StrUtils.allValid and equals the intent's
	 * "from" extra; a missing "from" gives false because equals(null) is false.
	 */
	public boolean isC2CallGcmMessage(Context context, Intent intent)
	{
		boolean b = false;
		
		String c2callProjectId = context.getString(R.string.sc_google_api_project_id);
		if(StrUtils.allValid(c2callProjectId))
		{
			String from = intent.getStringExtra("from");
			if(c2callProjectId.equals(from))
			{
				b = true;
			}
		}
		
		return b;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		LogUtils.sens(Definitions.NOTIF_TAG, "--- PUSH NOTIFICATION BROADCAST RECEIVER --- ");
		
		if(isC2CallGcmMessage(context, intent))
		{
			LogUtils.sens(Definitions.NOTIF_TAG, "--- PUSH NOTIFICATION FOR C2C --- ");
		}
		
		StringBuilder sb = new StringBuilder();

		Bundle bundle = intent.getExtras();
		if(bundle != null)
		{
			for(String key : bundle.keySet())
			{
				// String.valueOf prints null values as "null" instead of throwing.
				sb.append(key).append(":").append(String.valueOf(bundle.get(key))).append("\n");
			}
		}
		
		LogUtils.sens(Definitions.NOTIF_TAG, "--- PUSH NOTIFICATION --- " + sb.toString());

		try
		{
			String action = intent.getAction();
			// A null action throws here, and the catch sends control on to the GCM branch.
			if(action.equals("com.belrarex.zula.PLAY_SOUND"))
			{
				// Retargets the received intent so the service gets all of its original extras.
				intent.setClass(context, GcmIntentService.class);
				context.startService(intent);
				// The result code is deliberately left unset for this action.
				return;
			}
		}
		catch(NullPointerException e)
		{
			// getAction() may return null; fall through to GCM handling
		}
		
		{
			if(bundle == null)
			{
				Log.d(Definitions.NOTIF_TAG, "dbg: ### GCM NOTIFICATION GcmBroadcastReceiver extra==null");
			}
			else
			{
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
				// The getMessageType() intent parameter must be the intent you received
				// in your BroadcastReceiver.
				String messageType = gcm.getMessageType(intent);
				if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
				{
					Log.d(Definitions.NOTIF_TAG, "Send error: "+bundle.toString());
				}
				else if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
				{
					Log.d(Definitions.NOTIF_TAG, "Deleted messages on server: " + bundle.toString());
				}
				else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
				{
					// getString returns null for absent keys, and that null is passed on
					// unchanged.
					String szAps = bundle.getString("aps");
					String szPayload = bundle.getString("p");
					Intent service = new Intent(context, GcmIntentService.class);
					service.putExtra("aps",szAps);
					service.putExtra("payload",szPayload);
					context.startService(service);
				}
				// Set for every intent that has extras, including send errors, deletions and
				// unknown message types.
				setResultCode(Activity.RESULT_OK);
			}
		}
	}
}
