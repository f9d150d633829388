/*
 * Places a one-to-one call from a chat's call button after registering and booting, with a second
 * user added to the group. It checks the caller title, the in-call page title, the call library's
 * interlocutor and an elapsed-time meter. Then it taps mute, speaker and hang-up in turn.
 */
package com.belrarex.zula.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioManager;
import android.view.View;

import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.belmevia.sdk.pub.facade.SCMediaFacade;
import com.belrarex.zula.R;
import com.belrarex.zula.server.Store;
import com.belrarex.zula.voice.screens.CallActivity;

import org.junit.Test;

/** Dana calls Ben from their chat: in call with a timer; mute, speaker and hang up. */
public class CallAPersonTest extends VoiceTest {

    @Test
    public void theChatsCallButtonCallsThePerson() throws Exception {
        registerAndBoot();
        Store.User ben = otherUser("Ben Cohen", "ben@example.com");
        hikers(ben);
        openChat().findViewById(R.id.btnCall).performClick();

        CallActivity screen = callScreen().get();
        assertEquals("Ben Cohen", text(screen, R.id.callerIdTitle));
        waitUntil("the call", () -> screen.findViewById(R.id.hangupButton) != null
                && text(screen, R.id.callPageTitle).equals(screen.getString(R.string.inCall)));
        // The call library's interlocutor must be the callee's call id kept on the server, showing
        // the call reached his account.
        assertEquals(ben.c2callId, SCCoreFacade.instance().getInterlocutor());
        waitUntil("the timer", () -> screen.findViewById(R.id.callMetersContainer).getVisibility() == View.VISIBLE);
        // Two digits, a colon, two digits, e.g. 00:03.
        assertTrue(text(screen, R.id.callElapsedTime).matches("\\d\\d:\\d\\d"));

        tap(screen, R.id.callMuteButton);
        waitUntil("muted", () -> SCMediaFacade.instance().isMicrophoneMuted() && screen.findViewById(R.id.callMuteButton).isSelected());
        tap(screen, R.id.callSpeakerButton);
        waitUntil("the speaker on", () -> screen.findViewById(R.id.callSpeakerButton).isSelected());
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());

        tap(screen, R.id.hangupButton);
        // Hanging up must show the hung-up text before the screen closes.
        closesAfterShowing(screen, R.string.hungUp);
    }
}
