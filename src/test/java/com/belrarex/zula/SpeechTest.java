/*
 * Drives a push all the way to spoken text. The test turns speech on and has the server queue a
 * post notice from a second user to the registered user. It then sends the app the push broadcast,
 * runs the push service that the broadcast starts, and plays the speech engine's init callback by
 * hand before reading what was spoken. The feature switch it sets is static, so it outlives a
 * single test, and the teardown method turns it off again.
 */
package com.belrarex.zula;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.server.Store;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** With speech on, the text of a message that a push announces is read out. */
public class SpeechTest extends AppTest {

    @After
    public void speechOff() {
        // The switch lives in a static field shared by every test in the process, so leaving it on
        // would make later tests speak too.
        Definitions.features.speechEnabled = false;
    }

    @Test
    public void aPushedMessageIsSpokenWithItsSendersName() throws Exception {
        // Speech is switched on in two places, the static feature switch and the app's
        // "SpeechEnabled" preference, before the push arrives.
        Definitions.features.speechEnabled = true;
        registerThroughTheApp();
        Preferences.setBooleanPref(app, "SpeechEnabled", true);
        // A second account is needed so the notice has a sender with a real name, "Omer", for the
        // spoken phrase.
        post("user_signup", "{\"login_name\":\"omer@example.com\",\"password\":\"secret123\",\"real_name\":\"Omer\"}");
        synchronized (server) {
            Store store = server.getStore();
            JsonObject content = new JsonObject();
            content.addProperty("text", "Lunch at noon");
            // Queues a "post" notice addressed to the registered user's id, sent by the second
            // user, whose content text is the message to be read out.
            server.notify(store.userByLogin("dana@example.com").userId, store.userByLogin("omer@example.com"), null, "post", content);
        }

        // Plays the push as the platform would deliver it, as an ordered broadcast of the receive
        // action with the app's package as category and no result receiver.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.belrarex.zula")
                .putExtra("aps", "{\"alert\":\"Omer: Lunch at noon\",\"badge\":1}")
                .putExtra("p", "{\"t\":\"u\",\"u\":\"omer\"}"), null);
        // A one-element array lets the polling lambda store the intent it finds, since a lambda
        // can only capture effectively final locals.
        Intent[] push = new Intent[1];
        // Each poll takes the next started service off the queue, so any service that is not the
        // push service is consumed and skipped.
        waitUntil("the push service", () -> (push[0] = shadowOf(app).getNextStartedService()) != null
                && push[0].getComponent().getClassName().equals(GcmIntentService.class.getName()));
        // Builds the push service from the captured intent and runs its intent handling in the
        // test.
        IntentServiceController<GcmIntentService> service = Robolectric.buildIntentService(GcmIntentService.class, push[0]).create().handleIntent();

        waitUntil("the speech engine", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The test engine's init listener is invoked by hand with SUCCESS, so code waiting for the
        // engine to be ready can go on to speak.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        waitUntil("speech", () -> shadowOf(tts).getLastSpokenText() != null);
        // The expected phrase is the sender's real name, then " Says ", then the post text.
        assertEquals("Omer Says Lunch at noon", shadowOf(tts).getLastSpokenText());
        // Ends the service's lifecycle before the test finishes.
        service.destroy();
    }
}
