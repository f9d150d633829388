/*
 * Tests the members screen that a group's stream opens from its tools. Dana registers through the
 * app and Eli signs up directly on the server. Each test then builds the group with putGroup,
 * where the first user passed is the owner. It opens the hub, taps the group's tile, then the
 * members tool, and reads the list through rows, which flattens each row to "name/status". The
 * tests cover removing members, resending and revoking invites, opening a chat from a row, and
 * when the add button shows. They also check that the server refuses kick and invite requests from
 * a plain member.
 */
package com.belrarex.zula.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarex.zula.AppTest;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.invite_screen.InvitationActivity;
import com.belrarex.zula.activities.streams.ChatOneOnOneActivity;
import com.belrarex.zula.activities.streams.StreamActivity;
import com.belrarex.zula.model.server_interface.types.MemberItem;
import com.belrarex.zula.server.Store;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The members screen, from the stream's tools of a group on Dana's hub. */
public class ManageMembersTest extends AppTest {
    private Intent hubIntent, membersIntent;
    private Store.User dana, eli;
    /**
     * The stream's controller and the members intent are kept, so a test can later pause and
     * resume that same stream and hand it the members screen's result.
     */
    private ActivityController<StreamActivity> streamController;

    @Before
    public void register() throws Exception {
        hubIntent = registerThroughTheApp();
        dana = server.getStore().userByLogin("dana@example.com");
        // Eli signs up through a direct server call, not the app, so the app stays signed in as
        // Dana.
        post("user_signup", "{\"login_name\":\"eli@example.com\",\"password\":\"secret123\",\"real_name\":\"Eli Cohen\"}");
        eli = server.getStore().userByLogin("eli@example.com");
    }


    private HubActivity openHub() {
        return Robolectric.buildActivity(HubActivity.class, hubIntent).setup().get();
    }

    /** Taps the group's tile, then the members tool of its stream. */
    private Intent tapMembersTool(HubActivity hub) {
        // Each call builds a new stream for the tapped tile and replaces the stored controller, so
        // only the latest stream can be resumed later.
        streamController = Robolectric.buildActivity(StreamActivity.class, tapTheGroupTile(hub)).setup();
        StreamActivity stream = streamController.get();
        waitUntil("the group's details", () -> stream.findViewById(R.id.btnOpenTopDrawer).isEnabled());
        stream.findViewById(R.id.btnToolMembers).performClick();
        // The started intent is stored in membersIntent, which receiveResult later needs, and is
        // also returned.
        return membersIntent = nextStarted(ManageMembersActivity.class);
    }

    private ManageMembersActivity openMembers(int rows) {
        ManageMembersActivity screen = Robolectric.buildActivity(ManageMembersActivity.class, tapMembersTool(openHub())).setup().get();
        // The screen loads its members in the background, so the test waits until the list shows
        // exactly the given number of rows.
        waitUntil(rows + " rows", () -> rows(screen).size() == rows);
        return screen;
    }

    /** Each row as "name/status". */
    private static List<String> rows(ManageMembersActivity screen) {
        ListView list = screen.findViewById(R.id.memberList);
        List<String> rows = new ArrayList<>();
        // An adapter that is not set yet counts as no rows, so waiting on rows works before the
        // first load ends.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            rows.add(text(row(list, i), R.id.lblName) + "/" + text(row(list, i), R.id.lblOwner));
        return rows;
    }

    private static View row(ListView list, int i) {
        // Every call builds a fresh row view from the adapter, so the view shows the adapter's
        // current data, not an old layout.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps the action button of the named row and picks the item from its menu; returns the menu. */
    private static AlertDialog choose(ManageMembersActivity screen, String name, int item) {
        ListView list = screen.findViewById(R.id.memberList);
        int i = 0;
        // It picks the first row whose name matches exactly, and the first menu item whose text
        // equals the given string resource.
        while (!name.equals(text(row(list, i), R.id.lblName)))
            i++;
        row(list, i).findViewById(R.id.actionButton).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = menu.getListView().getAdapter();
        int k = 0;
        while (!screen.getString(item).equals(items.getItem(k).toString()))
            k++;
        // It clicks the item by its position in the menu's list, the position found by the loop
        // above.
        shadowOf(menu).clickOnItem(k);
        return menu;
    }

    /** The message of the dialog shown after the menu. */
    @Test
    public void ownerRemovesAMemberAndTheStreamReloadsItsMembers() throws Exception {
        // Dana is passed first and so owns the group, which the "Owner" label on her row confirms.
        Store.Group group = putGroup("Hikers", dana, eli);
        ManageMembersActivity screen = openMembers(2);
        assertEquals(Arrays.asList("Dana Levi/Owner", "Eli Cohen/"), rows(screen));

        choose(screen, "Eli Cohen", R.string.removeUser);
        // Removal goes through the server before the list changes, so the test waits on the store
        // and then on the screen.
        waitUntil("Eli removed", () -> !group.members.contains(eli.userId));
        waitUntil("the list without Eli", () -> rows(screen).equals(Arrays.asList("Dana Levi/Owner")));

        // The title's left button closes the screen. Its result is then handed to the stream,
        // since Robolectric does not return it between activities.
        screen.findViewById(R.id.screen_title_left_button).performClick();
        StreamActivity stream = streamController.get();
        shadowOf(stream).receiveResult(membersIntent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Pausing and resuming the stream makes it load its members again, which is the behavior
        // checked next.
        streamController.pause().resume();
        // Each try taps compose and reads the started intent's member list, and tries again until
        // the reload leaves only Dana in it.
        waitUntil("the composer to offer only Dana", () -> {
            stream.findViewById(R.id.composeButton).performClick();
            Intent compose = shadowOf(app).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            List<MemberItem> members = (List<MemberItem>) compose.getSerializableExtra("zulaMembersExtra");
            return members.size() == 1;
        });
    }

    @Test
    public void ownerResendsThenRevokesAnInvitation() throws Exception {
        Store.Group group = putGroup("Hikers", dana);
        // The invite is put straight into the store as if Dana had sent it. Its "@:" handle is an
        // email address, and its name is what the row shows.
        Store.Invite invite = new Store.Invite();
        invite.handle = "@:zoe@example.com";
        invite.name = "Zoe";
        invite.fromId = dana.userId;
        group.invited.add(invite);
        ManageMembersActivity screen = openMembers(2);
        assertEquals(Arrays.asList("Dana Levi/Owner", "Zoe/Invited"), rows(screen));

        // A resend keeps the single invite, while a revoke removes it from the group. Each answers
        // with its own dialog message.
        assertEquals(screen.getString(R.string.invitationSent), dialogMessageAfter(choose(screen, "Zoe", R.string.resendInvitation)));
        assertEquals(1, group.invited.size());
        assertEquals(screen.getString(R.string.invitationCancelled), dialogMessageAfter(choose(screen, "Zoe", R.string.revokeInvitation)));
        assertTrue(group.invited.isEmpty());
        waitUntil("the list without Zoe", () -> rows(screen).equals(Arrays.asList("Dana Levi/Owner")));
    }

    @Test
    public void aMemberWhoIsNotAContactOpensAChatWithThem() throws Exception {
        post("user_signup", "{\"login_name\":\"ben@example.com\",\"password\":\"secret123\",\"real_name\":\"Ben\"}");
        // Ben is put in the group before the hub loads, so he becomes one of Dana's contacts.
        Store.Group group = putGroup("Hikers", dana, server.getStore().userByLogin("ben@example.com"));
        HubActivity hub = openHub();
        hub.findViewById(R.id.btnPeopleTab).performClick();
        // One second of main-looper time lets the people tab's pending work run before the wait
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AdapterView<?> people = hub.findViewById(R.id.lstPeople);
        waitUntil("Ben among Dana's contacts", () -> people.getVisibility() == View.VISIBLE && people.getChildCount() == 1);
        // Eli is added only after the contacts have loaded, so he is a member but not a contact.
        // The store is changed while holding the server's lock, which the server may share.
        synchronized (server) {
            group.members.add(eli.userId);
        }
        ManageMembersActivity screen = Robolectric.buildActivity(ManageMembersActivity.class, tapMembersTool(hub)).setup().get();
        waitUntil("three rows", () -> rows(screen).size() == 3);

        ListView list = screen.findViewById(R.id.memberList);
        // The third row is taken to be Eli, the member added last. Tapping it must open a
        // one-on-one chat with his user id.
        list.performItemClick(row(list, 2), 2, 2);
        Intent chat = nextStarted(ChatOneOnOneActivity.class);
        assertNotNull(chat.getStringExtra("peopleRec"));
        assertEquals(eli.userId, new JSONObject(chat.getStringExtra("peopleRec")).getString("user_id"));
    }

    @Test
    public void aMemberSeesTheAddButtonWhenAllCanInvite() throws Exception {
        // Eli is passed first, so he owns the group and Dana is a plain member, but allCanInvite
        // lets her invite.
        putGroup("Hikers", eli, dana).allCanInvite = true;
        // The screen is only created, not fully set up, so the test can check that the add button
        // is already visible before the rows load and still visible after.
        ManageMembersActivity screen = Robolectric.buildActivity(ManageMembersActivity.class, tapMembersTool(openHub())).create().get();
        View add = screen.findViewById(R.id.screen_title_right_button);
        assertEquals(View.VISIBLE, add.getVisibility());
        waitUntil("two rows", () -> rows(screen).size() == 2);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        // The invitation screen must be started with the group's record.
        assertTrue(nextStarted(InvitationActivity.class).hasExtra("zulaRec"));
    }

    @Test
    public void aMemberMayNotRemoveNorInviteUnlessAllCanInvite() throws Exception {
        // Eli owns the group, so Dana, the signed-in user, has no add button and no action button
        // on the first row.
        Store.Group group = putGroup("Hikers", eli, dana);
        ManageMembersActivity screen = openMembers(2);
        assertEquals(View.GONE, screen.findViewById(R.id.screen_title_right_button).getVisibility());
        ListView list = screen.findViewById(R.id.memberList);
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.actionButton).getVisibility());

        String session = Preferences.getStringPref(app, "sessionToken", "");
        // The same kick and invite requests are sent straight to the server with Dana's session,
        // proving the server refuses them with 403, not just the screen.
        JSONObject kick = new JSONObject().put("session_token", session).put("group_id", group.groupId).put("member_id", eli.userId);
        assertEquals(403, post("group_kick", kick.toString()).getInt("return_code"));
        JSONObject invite = new JSONObject().put("session_token", session).put("group_id", group.groupId)
                .put("invitees", new JSONArray().put(new JSONObject().put("name", "Zoe").put("handle", "@:zoe@example.com")));
        assertEquals(403, post("invite", invite.toString()).getInt("return_code"));
        // After both refusals the group still has its two members and no invites.
        assertEquals(2, group.members.size());
        assertTrue(group.invited.isEmpty());
    }
}
