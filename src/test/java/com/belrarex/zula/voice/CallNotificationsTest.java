package com.belrarex.zula.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.belrarex.zula.R;
import com.belrarex.zula.server.Store;
import com.belrarex.zula.voice.screens.CallActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * Dana is in a call with Carl and leaves its screen: the ongoing-call notification. Ben calls
 * meanwhile: his missed call is notified too; the ongoing one still reopens the call, and the
 * missed call's cancel removes its notification.
 */
public class CallNotificationsTest extends VoiceTest {

    @Test
    public void aMissedCallDuringACallLeavesTheOngoingCallNotificationWorking() throws Exception {
        registerAndBoot();
        Store.User ben = otherUser("Ben Cohen", "ben@example.com");
        Store.User carl = otherUser("Carl Weiss", "carl@example.com");
        SCCoreFacade.instance().ringIn(carl.c2callId, false);
        ActivityController<CallActivity> controller = callScreen();
        tap(controller.get(), R.id.answerButton);
        waitUntil("the call", () -> SCCoreFacade.instance().isCallRunning());
        controller.pause();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification ongoing = shadowOf(notifications).getNotification(5123);
        assertEquals("Call is active", shadowOf(ongoing).getContentTitle().toString());

        SCCoreFacade.instance().ringIn(ben.c2callId, false);
        waitUntil("the missed-call notification", () -> shadowOf(notifications).getNotification(49374) != null);
        assertFalse(shadowOf(ongoing.contentIntent).isCanceled());
        shadowOf(notifications).getNotification(49374).actions[1].actionIntent.send();
        waitUntil("the missed call's notification to go", () -> shadowOf(notifications).getNotification(49374) == null);
    }
}
