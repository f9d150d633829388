/*
 * Rings Dana with a group call from a VoIP group made directly on the VoIP facade. It checks the
 * ringing title and the group's name, then answers and checks the in-group-call title. It also
 * checks that the facade has group call info for that group.
 */
package com.belrarex.zula.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.belrarex.zula.R;
import com.belrarex.zula.voice.screens.CallActivity;

import org.junit.Test;

import java.util.Collections;

/** The Hikers' group call starts: Dana's phone rings with the group's name, and she joins. */
public class IncomingGroupCallTest extends VoiceTest {

    @Test
    public void aGroupCallRingsAndAnsweringJoinsIt() throws Exception {
        registerAndBoot();
        // The group exists only on the VoIP service, with Dana as its sole member, and has no
        // record in the server's Store.
        String groupId = SCCoreFacade.instance().createGroup("Hikers", Collections.singletonList(dana.c2callId));

        // The second argument is true here, where the one-to-one rings in these tests pass false.
        SCCoreFacade.instance().ringIn(groupId, true);
        CallActivity screen = callScreen().get();
        assertEquals(screen.getString(R.string.incomingGroupCall), text(screen, R.id.callPageTitle));
        waitUntil("the group's name", () -> text(screen, R.id.callerIdTitle).equals("Hikers"));

        tap(screen, R.id.answerButton);
        waitUntil("the group call", () -> screen.findViewById(R.id.callParticipantsButton) != null);
        // A non-null group call info confirms that answering joined the call on the VoIP side.
        assertNotNull(SCCoreFacade.instance().getGroupCallInfo(groupId));
        assertEquals(screen.getString(R.string.inGroupCall), text(screen, R.id.callPageTitle));
    }
}
