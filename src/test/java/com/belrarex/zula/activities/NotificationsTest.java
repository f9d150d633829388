/*
 * Tests the notifications list that the hub's counter opens, filled with records Eli's actions
 * create on the server. danaAndEliInHikers registers Dana through the app, signs Eli up and starts
 * a session for him, and puts both in Hikers with either one as owner. eliSends then posts
 * commands with Eli's session. openNotifications opens the list from Dana's hub and waits for a
 * given row count. The tests check each record's text and what tapping it starts: a chat, a
 * stream, an invitation question or the new-owner dialogs.
 */
package com.belrarex.zula.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarex.zula.AppTest;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.streams.ChatOneOnOneActivity;
import com.belrarex.zula.activities.streams.StreamActivity;
import com.belrarex.zula.server.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The notifications list, opened from the hub's counter, with records that another member's device made. */
public class NotificationsTest extends AppTest {
    private Intent hubIntent;
    private Store.Group group;
    /**
     * This holds Eli's session token, not his user id.
     */
    private String eli;

    /** Dana registers; Eli, on his device, shares the group Hikers with her and is signed in there. */
    private void danaAndEliInHikers(boolean eliOwns) throws Exception {
        hubIntent = registerThroughTheApp();
        String token = post("user_signup", "{\"login_name\":\"eli@example.com\",\"password\":\"secret123\",\"real_name\":\"Eli\"}").getString("token");
        // The signup's token is exchanged for a session, so Eli's commands act as a signed-in user
        // separate from Dana's app.
        eli = post("session_start", new JSONObject().put("user", new JSONObject().put("token", token)).toString()).getString("session_token");
        Store.User dana = server.getStore().userByLogin("dana@example.com");
        Store.User eliUser = server.getStore().userByLogin("eli@example.com");
        // putGroup makes its first user the owner, so eliOwns picks who owns Hikers.
        group = eliOwns ? putGroup("Hikers", eliUser, dana) : putGroup("Hikers", dana, eliUser);
    }

    private JSONObject eliSends(String command, String json) throws Exception {
        // Each command gets Eli's session token added to its JSON, so the caller gives only the
        // command's own fields.
        return post(command, new JSONObject(json).put("session_token", eli).toString());
    }

    /** Taps the hub's notifications counter; returns the list once it shows rows rows. */
    private OldNotificationsActivity openNotifications(int rows) {
        HubActivity hub = Robolectric.buildActivity(HubActivity.class, hubIntent).setup().get();
        hub.findViewById(R.id.btnNotifications).performClick();
        OldNotificationsActivity screen = startNext(OldNotificationsActivity.class);
        ListView list = screen.findViewById(R.id.lstNotifications);
        // The list fills in the background, so the test waits for exactly the given count of rows.
        waitUntil(rows + " rows", () -> list.getAdapter().getCount() == rows);
        return screen;
    }

    private static View row(OldNotificationsActivity screen, int i) {
        ListView list = screen.findViewById(R.id.lstNotifications);
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void tap(OldNotificationsActivity screen, int i) {
        ListView list = screen.findViewById(R.id.lstNotifications);
        list.performItemClick(row(screen, i), i, i);
    }

    @Test
    public void recordsShowTheirTextAndATapOpensTheChatOrTheStreamUnpinningIt() throws Exception {
        danaAndEliInHikers(false);
        // Three records are made in order: a post to the group, a direct post to Dana as owner,
        // and a change to the group's description. The list shows them newest first, so the change
        // is row 0 and the group post row 2.
        eliSends("post_send", "{\"to_id\":\"g-hikers\",\"content\":{\"text\":\"Hello all\"}}");
        eliSends("post_send", "{\"to_id\":\"" + group.owner + "\",\"content\":{\"text\":\"Hi Dana\"}}");
        eliSends("group_change", "{\"group_id\":\"g-hikers\",\"group_properties\":{\"description\":\"Sundays\"}}");

        OldNotificationsActivity screen = openNotifications(3);
        assertEquals("Hikers", text(row(screen, 0), R.id.lblName));
        assertEquals(screen.getString(R.string.space_details_updated), text(row(screen, 0), R.id.lblBody));
        assertEquals("Eli", text(row(screen, 1), R.id.lblName));
        assertEquals("Hi Dana", text(row(screen, 1), R.id.lblBody));
        assertEquals("Hikers", text(row(screen, 2), R.id.lblName));
        assertEquals("Hello all", text(row(screen, 2), R.id.lblBody));

        tap(screen, 1);
        Intent chat = nextStarted(ChatOneOnOneActivity.class);
        assertEquals("Eli", new JSONObject(chat.getStringExtra("peopleRec")).getString("name"));

        // Tapping the group post opens its stream. The record at index 2 of Dana's inbox, the same
        // position as the tapped row, must be the wall post, now unpinned, and the row then leaves
        // the list.
        tap(screen, 2);
        Intent stream = nextStarted(StreamActivity.class);
        assertEquals("g-hikers", new JSONObject(stream.getStringExtra("zulaRec")).getString("group_id"));
        JSONObject post = new JSONObject(server.getStore().inbox.get(group.owner).get(2).toString());
        assertEquals("wall_post", post.getJSONObject("content").getString("type"));
        assertFalse(post.getBoolean("pinned"));
        waitUntil("the read row to leave the list", () -> ((ListView) screen.findViewById(R.id.lstNotifications)).getAdapter().getCount() == 2);
    }

    @Test
    public void anInvitationIsAnsweredYesAndDanaJoins() throws Exception {
        danaAndEliInHikers(true);
        // Dana is the second member, so removing index 1 takes her out of the group and returns
        // her id for the "pp:" handle.
        String dana = group.members.remove(1);
        eliSends("invite", "{\"group_id\":\"g-hikers\",\"invitees\":[{\"name\":\"Dana\",\"handle\":\"pp:" + dana + "\"}]}");

        OldNotificationsActivity screen = openNotifications(1);
        assertEquals("Invite: You have been invited to Hikers", text(row(screen, 0), R.id.lblBody));
        tap(screen, 0);
        waitUntil("the question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Answering yes must add Dana back to the group's members and return to the hub.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("Dana in the group", () -> group.members.contains(dana));
        nextStarted(HubActivity.class);
    }

    @Test
    public void aKickedMemberIsToldSo() throws Exception {
        danaAndEliInHikers(true);
        // Member 1 is Dana, whom Eli, as owner, removes.
        eliSends("group_kick", "{\"group_id\":\"g-hikers\",\"member_id\":\"" + group.members.get(1) + "\"}");

        OldNotificationsActivity screen = openNotifications(1);
        assertEquals(screen.getString(R.string.you_were_dismissed_from_the_space), text(row(screen, 0), R.id.lblBody));
    }

    @Test
    public void theNewOwnerIsToldSoInTheDialog() throws Exception {
        danaAndEliInHikers(true);
        // When Eli, the owner, leaves, Dana becomes owner, and that gives her two records.
        eliSends("group_leave", "{\"group_id\":\"g-hikers\"}");

        OldNotificationsActivity screen = openNotifications(2);
        assertEquals("You are now the owner of Hikers", text(row(screen, 0), R.id.lblBody));
        tap(screen, 0);
        nextStarted(StreamActivity.class);
        // the owner dialog, then on unpinning it again with the record's own alert
        waitUntil("three dialogs", () -> ShadowDialog.getShownDialogs().size() == 3);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            assertEquals("You are now the owner of Hikers", shadowOf((AlertDialog) dialog).getMessage().toString());
    }
}
