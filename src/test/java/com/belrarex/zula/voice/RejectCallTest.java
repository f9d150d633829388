package com.belrarex.zula.voice;

import static org.junit.Assert.assertFalse;

import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.belrarex.zula.R;
import com.belrarex.zula.voice.screens.CallActivity;

import org.junit.Test;

/** Dana turns Ben's call down: it ends and the ringing screen closes. */
public class RejectCallTest extends VoiceTest {

    @Test
    public void rejectingEndsTheCallAndTheScreenGoes() throws Exception {
        CallActivity screen = benRingsIn();
        tap(screen, R.id.rejectButton);
        closesAfterShowing(screen, R.string.rejected);
        assertFalse(SCCoreFacade.instance().isCallRunning());
    }
}
