/*
 * Simulates a push announcing a group call while the group's stream is open, and checks that the
 * stream is told of it through the com.belrarex.zula.confCallStarting broadcast. The test sends a
 * C2DM receive broadcast carrying the push payload and waits for the service intent that this
 * starts. It then runs GcmIntentService by hand with that intent. Finally it polls a flag that a
 * receiver registered on the app context sets.
 */
package com.belrarex.zula.voice;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belrarex.zula.GcmIntentService;
import com.belrarex.zula.server.Store;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicBoolean;

/** A push says the Hikers' group call starts while Dana has the group's stream open: the stream hears of it. */
public class ConfCallPushTest extends VoiceTest {

    @Test
    public void aGroupCallStartingReachesTheOpenStream() throws Exception {
        // This registers through the app without runBootService, so no VoIP login is waited for
        // here.
        hubIntent = registerThroughTheApp();
        Store.Group group = hikers();
        openStream();
        // An AtomicBoolean lets the anonymous receiver set a flag that the waitUntil lambda can
        // read.
        AtomicBoolean heard = new AtomicBoolean();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.set(true);
            }
        }, new IntentFilter("com.belrarex.zula.confCallStarting"));

        // The category is the app's package name, and the p extra carries the group id under g.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("aps", "{\"alert\":\"Hikers call\",\"sound\":\"conference\"}")
                .putExtra("p", "{\"t\":\"c\",\"u\":\"someone\",\"g\":\"" + group.groupId + "\"}"));
        Intent push = nextService();
        // Robolectric only records started services, so the service is built from the captured
        // intent and given one start command with flags 0 and start id 1.
        Robolectric.buildService(GcmIntentService.class, push).create().startCommand(0, 1);
        waitUntil("the stream to hear of the call", heard::get);
    }

    /**
     * Polls the recorded started services until the one taken is GcmIntentService. Each poll
     * consumes an intent, so services started before it are dropped. The one-element array carries
     * the match out of the lambda, which cannot assign a local.
     */
    private Intent nextService() {
        Intent[] started = new Intent[1];
        waitUntil("the push service", () -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(GcmIntentService.class.getName()));
        return started[0];
    }
}
