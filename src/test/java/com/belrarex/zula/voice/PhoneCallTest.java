/*
 * Answers Ben's call, then simulates a phone call through the telephony shadow. Ringing must mute
 * the microphone, and going off-hook must end the VoIP call and close its screen.
 */
package com.belrarex.zula.voice;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.belmevia.sdk.pub.facade.SCMediaFacade;
import com.belrarex.zula.R;
import com.belrarex.zula.voice.screens.CallActivity;

import org.junit.Test;

/** A phone call arrives during Dana's call with Ben: ringing mutes her, taking it ends the VoIP call. */
public class PhoneCallTest extends VoiceTest {

    /**
     * The broadcast carries no state extra, so a receiver has to read the state back from
     * TelephonyManager. That is why the shadow's state is set before sending.
     */
    private void phone(int state) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }

    @Test
    public void aRingingPhoneMutesAndTakingItEndsTheCall() throws Exception {
        CallActivity screen = benRingsIn();
        tap(screen, R.id.answerButton);
        waitUntil("the call", () -> SCCoreFacade.instance().isCallRunning());

        phone(TelephonyManager.CALL_STATE_RINGING);
        // Muting is checked on the media facade while the VoIP call is still running.
        waitUntil("the microphone muted", () -> SCMediaFacade.instance().isMicrophoneMuted());
        phone(TelephonyManager.CALL_STATE_OFFHOOK);
        closesAfterShowing(screen, R.string.hungUp);
        assertFalse(SCCoreFacade.instance().isCallRunning());
    }
}
