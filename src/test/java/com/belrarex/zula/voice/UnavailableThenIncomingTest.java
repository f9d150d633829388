/*
 * Makes Dana's call to Carl end as temporarily unavailable. It then checks that a later incoming
 * call from Ben still shows the incoming-call title.
 */
package com.belrarex.zula.voice;

import static org.junit.Assert.assertEquals;

import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.belrarex.zula.R;
import com.belrarex.zula.server.Store;
import com.belrarex.zula.voice.screens.CallActivity;

import org.junit.Test;

/** Dana's call to Carl finds him unavailable; Ben's call that follows still rings. */
public class UnavailableThenIncomingTest extends VoiceTest {

    @Test
    public void aCallAfterAnUnavailableOneRings() throws Exception {
        registerAndBoot();
        // Carl is signed up only on the server, not through registerNewUser, and gets a VoIP id
        // that this test never registered. The call to him therefore ends with the unavailable
        // status.
        post("user_signup", "{\"login_name\":\"carl@example.com\",\"password\":\"secret123\",\"real_name\":\"Carl Weiss\"}");
        Store.User carl = server.getStore().userByLogin("carl@example.com");
        carl.c2callId = "no-longer-there";
        hikers(carl);
        openChat().findViewById(R.id.btnCall).performClick();
        // callScreen picks up the intent that the chat's call button started.
        closesAfterShowing(callScreen().get(), R.string.temporaryUnavailable);

        Store.User ben = otherUser("Ben Cohen", "ben@example.com");
        SCCoreFacade.instance().ringIn(ben.c2callId, false);
        CallActivity screen = callScreen().get();
        assertEquals(screen.getString(R.string.incomingCall), text(screen, R.id.callPageTitle));
    }
}
