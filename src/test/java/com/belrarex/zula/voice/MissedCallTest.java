/*
 * Lets Ben's ring end unanswered, then checks the missed-call notification's title and its two
 * actions. It fires the first action to call Ben back. That should open the call screen, run a
 * call to Ben and remove the notification.
 */
package com.belrarex.zula.voice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.belrarex.zula.R;
import com.belrarex.zula.voice.screens.CallActivity;

import org.junit.Test;

/** Ben gives up before Dana answers: the missed-call notification; she calls him back from it. */
public class MissedCallTest extends VoiceTest {

    @Test
    public void theMissedCallNotificationCallsBack() throws Exception {
        CallActivity ringing = benRingsIn();
        // missCall ends the ring from Ben's side, so the screen shows the hung-up status before it
        // closes.
        SCCoreFacade.instance().missCall();
        closesAfterShowing(ringing, R.string.hungUp);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The notification is posted some time after the call ends, so its id is polled.
        waitUntil("the missed-call notification", () -> shadowOf(notifications).getNotification(49374) != null);
        Notification missed = shadowOf(notifications).getNotification(49374);
        assertEquals("Ben Cohen", shadowOf(missed).getContentTitle().toString());
        assertEquals(app.getString(R.string.call_back), missed.actions[0].title.toString());
        assertEquals(app.getString(R.string.cancel), missed.actions[1].title.toString());

        // Action 0 is the call-back intent, and sending it starts the call screen that callScreen
        // builds next.
        missed.actions[0].actionIntent.send();
        CallActivity back = callScreen().get();
        waitUntil("the call to Ben", () -> ben.c2callId.equals(SCCoreFacade.instance().getInterlocutor())
                && SCCoreFacade.instance().isCallRunning());
        assertEquals("Ben Cohen", text(back, R.id.callerIdTitle));
        // Once the call to Ben is running, the missed-call notification must already be cancelled.
        assertEquals(null, shadowOf(notifications).getNotification(49374));
    }
}
