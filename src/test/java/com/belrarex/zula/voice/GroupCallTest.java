/*
 * Drives a group call from the Hikers stream's call button and checks both the VoIP side and the
 * call screen. After the tap, the call screen is built from the intent the app started. The test
 * then waits for the group layout and a running call, and for the server's group record to get its
 * VoIP group id. It checks Ben's membership and the interlocutor, then opens the participants
 * screen and checks its single row.
 */
package com.belrarex.zula.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belmevia.sdk.pub.common.SCFriendGroup;
import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.belrarex.zula.R;
import com.belrarex.zula.server.Store;
import com.belrarex.zula.voice.screens.CallActivity;
import com.belrarex.zula.voice.screens.CallParticipantsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Dana calls her group from its stream: its VoIP group is made with Ben in it; in the call she sees who is in it. */
public class GroupCallTest extends VoiceTest {

    @Test
    public void theStreamsCallButtonCallsTheGroup() throws Exception {
        registerAndBoot();
        Store.User ben = otherUser("Ben Cohen", "ben@example.com");
        Store.Group group = hikers(ben);
        // The click starts the call screen's activity, whose intent callScreen picks up next.
        openStream().findViewById(R.id.btnToolCall).performClick();

        CallActivity screen = callScreen().get();
        // The participants button being present is taken as the group layout being shown, as in
        // the incoming group call test.
        waitUntil("the group call", () -> screen.findViewById(R.id.callParticipantsButton) != null
                && SCCoreFacade.instance().isCallRunning());
        // The VoIP group id is filled in on the server's Store record after the call starts, so it
        // is polled rather than read at once.
        waitUntil("the server to know the VoIP group", () -> group.c2callGroupId != null);
        SCFriendGroup voipGroup = SCCoreFacade.instance().getFriendGroup(group.c2callGroupId);
        assertTrue(voipGroup.getMembers().contains(ben.c2callId));
        assertEquals(group.c2callGroupId, SCCoreFacade.instance().getInterlocutor());
        assertEquals("Hikers", text(screen, R.id.callerIdTitle));
        TextView badge = screen.findViewById(R.id.callParticipantsCount);
        waitUntil("the participants count", () -> badge.getVisibility() == View.VISIBLE);
        // The badge reads 1, matching the one row below, Dana, even though Ben is also a member of
        // the VoIP group.
        assertEquals("1", badge.getText().toString());

        tap(screen, R.id.callParticipantsButton);
        // The participants screen is built from the intent that tapping its button started.
        CallParticipantsActivity participants = Robolectric.buildActivity(CallParticipantsActivity.class,
                nextStarted(CallParticipantsActivity.class)).setup().get();
        assertEquals(screen.getString(R.string.call_participants), text(participants, R.id.screen_title_text));
        ListView people = participants.findViewById(R.id.peopleListView);
        assertEquals(1, people.getAdapter().getCount());
        // A null convertView makes the adapter inflate a fresh row for position 0, and the caption
        // is read from that row.
        TextView name = people.getAdapter().getView(0, null, people).findViewById(R.id.peopleUserCaption);
        assertEquals("Dana Levi", name.getText().toString());
    }
}
