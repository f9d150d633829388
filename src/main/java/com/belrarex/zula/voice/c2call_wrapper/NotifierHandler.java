/*
 * Turns SDK notifier callbacks into local notifications. Each callback logs the caller uid and
 * display name, then builds a fresh CallNotificationHandler on the given context to post the
 * notification.
 */
package com.belrarex.zula.voice.c2call_wrapper;

import android.content.Context;

import com.belmevia.sdk.pub.notifictaions.SCMessageNotification;
import com.belmevia.sdk.pub.notifictaions.SCMissedCallNotification;
import com.belmevia.sdk.pub.notifictaions.SCNotifier;
import com.belrarex.zula.utils.logging.LogUtils;

public class NotifierHandler extends SCNotifier {


    @Override
    public void onMissedCallNotification(Context context, SCMissedCallNotification info) {
        //build the notification
        LogUtils.sens("C2CMissed", "Missed "+info.getUid()+": "+info.getDisplayName());

        // Missed calls get fixed title text and the platform's missed-call icon. The uid and
        // display name are passed through unchanged.
        new CallNotificationHandler(context).
                buildMissedCallNotification(info.getUid(), info.getDisplayName(), "Missed Zula call", android.R.drawable.sym_call_missed);
    }

    @Override
    public void onMessageNotification(Context ctx, SCMessageNotification info) {
        String uid = info.getUid();
        String display = info.getDisplayName();

        LogUtils.sens("C2CMissed", uid+" Display name "+display+" Event "+info.getType());

        // Every message notification takes this path whatever its type; getType() above is only
        // logged.
        new CallNotificationHandler(ctx).setNotificationForCall(uid, display);
    }
}
