/*
 * Walks a one-to-one incoming call through ringing, answering and hanging up, checking the page
 * title at each stage.
 */
package com.belrarex.zula.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.belrarex.zula.R;
import com.belrarex.zula.voice.screens.CallActivity;

import org.junit.Test;

/** Ben calls Dana: the ringing screen; she answers, then hangs up. */
public class IncomingCallTest extends VoiceTest {

    @Test
    public void answeringConnectsAndHangingUpCloses() throws Exception {
        CallActivity screen = benRingsIn();
        assertEquals(screen.getString(R.string.incomingCall), text(screen, R.id.callPageTitle));
        // The caller's name is filled in after the screen is built, so it is polled rather than
        // asserted.
        waitUntil("the caller's name", () -> text(screen, R.id.callerIdTitle).equals("Ben Cohen"));

        tap(screen, R.id.answerButton);
        // The hang-up button appearing marks the switch to the in-call layout.
        waitUntil("the call", () -> screen.findViewById(R.id.hangupButton) != null);
        assertTrue(SCCoreFacade.instance().isCallRunning());
        assertEquals(screen.getString(R.string.inCall), text(screen, R.id.callPageTitle));

        tap(screen, R.id.hangupButton);
        // This waits for the hung-up title, then advances the main looper until the activity is
        // finishing.
        closesAfterShowing(screen, R.string.hungUp);
    }
}
