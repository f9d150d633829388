package com.belrarex.zula.voice.policies;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.voice.c2call_wrapper.CallNotificationHandler;

// a generic dispatcher for intent events that are organized with action constants
public class NotificationDefaultReceiver extends BroadcastReceiver {

    public static final int MISSED_CALL_ID = 0xC0DE;

    ///action that is used to remove a notification
    public static final String CANCEL_ACTION = "com.belrarex.zula.REMOVE_NOTIFICATION";
    ////action extra indicating the notification id to be removed
    public static final String CANCEL_ID_EXTRA = "CancelIdExtra";
    //a dummy cancel id, used when no notification id was passed with the action
    private static final int DUMMY_CANCEL_ID = 0xDEADBEEF;


    // the id of the call notification on a group call
    public static final String GROUP_CALL_UNIQUE_ID = "CallerUniqueId";

    // the call notification internal id, enabling to dismiss it if necessary
    public static final int CALL_NOTIFICATION_ID = 5123;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // The validity check comes before action.equals, so an intent without an action cannot
        // throw here.
        if ( StrUtils.allValid(action) ) {

            //find out the action
            if ( action.equals(CANCEL_ACTION) ) {
                final int notificationId = intent.getIntExtra(CANCEL_ID_EXTRA, DUMMY_CANCEL_ID);
                if ( notificationId != DUMMY_CANCEL_ID ) {
                    //dismiss the notification
                    CallNotificationHandler handler = new CallNotificationHandler(context);
                    handler.removeNotification( notificationId );
                }
            }
        }
    }
}
