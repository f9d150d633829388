/*
 * Tests joining groups owned by eli from two entry points: a join link carrying a group id and an
 * access code, and a link whose request_ids name invitation claim codes. Groups and invitations
 * are planted straight into the server's store. The tests then launch the link activities, follow
 * the activities they start, answer the dialogs they show and check group membership in the store.
 * A user who is not logged in is sent to the landing screen first, and the request-id screen
 * starts again after login.
 */
package com.belrarex.zula.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.belrarex.zula.AppTest;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.login.LandingActivity;
import com.belrarex.zula.activities.streams.StreamActivity;
import com.belrarex.zula.server.Store;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;

/** Joining Eli's groups from a shared link or from Facebook requests. */
public class JoinTest extends AppTest {
    private Store.User eli;

    @Before
    public void eliHasAnAccount() throws Exception {
        post("user_signup", "{\"login_name\":\"eli@example.com\",\"password\":\"secret123\",\"real_name\":\"Eli\"}");
        eli = server.getStore().userByLogin("eli@example.com");
    }

    /** Eli's group; with an invitee, his invitation of Dana by mail. */
    private Store.Group group(String name, boolean inviteDana) {
        // Built directly in the store with eli as owner and only member; the codes derive from the
        // name, so Hikers gets code-Hikers, access-Hikers and request-Hikers.
        Store.Group g = new Store.Group();
        g.groupId = "g-" + name;
        g.name = name;
        g.owner = eli.userId;
        g.accessCode = "code-" + name;
        g.members.add(eli.userId);
        if (inviteDana) {
            Store.Invite invite = new Store.Invite();
            // The invitation targets the main user's login address by mail, and its claimCode is
            // the value that request_ids in the links name.
            invite.handle = "@:dana@example.com";
            invite.name = "Dana";
            invite.fromId = eli.userId;
            invite.accessCode = "access-" + name;
            invite.claimCode = "request-" + name;
            g.invited.add(invite);
        }
        // The server thread reads the groups map, so the insert holds the server's lock.
        synchronized (server) {
            server.getStore().groups.put(g.groupId, g);
        }
        return g;
    }

    private void openLink(Store.Group g, String code) {
        Uri link = Uri.parse(server.getUrl() + "/join?g=" + g.groupId + "&c=" + code);
        Robolectric.buildActivity(LaunchedByLink.class, new Intent(Intent.ACTION_VIEW, link)).setup();
    }

    private static AlertDialog answer(String message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks the message before pressing, so a wrong dialog fails here instead of being
        // answered.
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        // Returned so that the caller can wait for a dialog that differs from it.
        return dialog;
    }

    private static void waitForAnotherDialog(AlertDialog shown) {
        waitUntil("the next dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != shown);
    }

    @Test
    public void aLinkJoinsTheGroupAndTheHubOpensOnIt() throws Exception {
        Intent hubIntent = registerThroughTheApp();
        Store.Group group = group("Hikers", false);

        openLink(group, group.accessCode);
        Intent hub = nextStarted(HubActivity.class);
        // The link activity joins on the server and passes the group id on, so the hub can open
        // that group.
        assertEquals(group.groupId, hub.getStringExtra("groupToJoinExtra"));
        assertTrue(group.members.contains(server.getStore().userByLogin("dana@example.com").userId));
        // Starting the hub with that extra makes it open the joined group's stream directly.
        Robolectric.buildActivity(HubActivity.class, hub).setup();
        assertEquals("Hikers", new JSONObject(nextStarted(StreamActivity.class).getStringExtra("zulaRec")).getString("name"));

        // The same link again must not join twice: it reports the membership, still hands the
        // group id to the hub, and the group keeps two members.
        openLink(group, group.accessCode);
        assertEquals("You are already a member of Hikers.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(group.groupId, nextStarted(HubActivity.class).getStringExtra("groupToJoinExtra"));
        assertEquals(2, group.members.size());
    }

    @Test
    public void aLinkWithABadCodeShowsTheFailure() throws Exception {
        registerThroughTheApp();
        Store.Group group = group("Hikers", false);

        openLink(group, "wrong");
        // The server's error text is shown unchanged, and the hub then opens without a group to
        // join.
        assertEquals("no group with this access code", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNull(nextStarted(HubActivity.class).getStringExtra("groupToJoinExtra"));
        assertEquals(1, group.members.size());
    }

    @Test
    public void facebookRequestsAreClaimedAfterLoginAndTheAcceptedOneJoined() throws Exception {
        Store.Group hikers = group("Hikers", true), cooks = group("Cooks", true);
        Uri request = Uri.parse("https://prod.server.example/?request_ids=request-Hikers,request-Cooks");
        // With no login yet, the link activity first sends the user to the landing screen.
        Robolectric.buildActivity(LaunchFromFacebook.class, new Intent(Intent.ACTION_VIEW, request)).setup();
        nextStarted(LandingActivity.class);
        logInThroughTheApp();
        // After login the hub starts, followed by the request-id screen again to pick up the
        // queue.
        startNext(HubActivity.class);
        LaunchFromFacebook screen = startNext(LaunchFromFacebook.class);
        String dana = server.getStore().userByLogin("dana@example.com").userId;

        waitUntil("the first request's question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The requests are asked in the order the link lists them, and declining Hikers must not
        // stop the Cooks question.
        AlertDialog first = answer("Eli invited you to the space Hikers. Join?", DialogInterface.BUTTON_NEGATIVE);
        waitForAnotherDialog(first);
        answer("Eli invited you to the space Cooks. Join?", DialogInterface.BUTTON_POSITIVE);
        waitUntil("the screen to close", screen::isFinishing);
        assertTrue(cooks.members.contains(dana));
        // Accepting joins Cooks and removes its invitation.
        assertTrue(cooks.invited.isEmpty());
        assertFalse(hikers.members.contains(dana));
    }

    @Test
    public void aQuestionLeftWithBackCountsAsNo() throws Exception {
        Store.Group hikers = group("Hikers", true), cooks = group("Cooks", true);
        registerThroughTheApp();
        String dana = server.getStore().userByLogin("dana@example.com").userId;
        Uri request = Uri.parse("https://prod.server.example/?request_ids=request-Hikers,request-Cooks");
        LaunchFromFacebook screen = Robolectric.buildActivity(LaunchFromFacebook.class, new Intent(Intent.ACTION_VIEW, request)).setup().get();

        waitUntil("the first request's question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        // Cancelling the dialog, as the back key does, must be treated like a No.
        first.cancel();
        waitForAnotherDialog(first);
        answer("Eli invited you to the space Cooks. Join?", DialogInterface.BUTTON_POSITIVE);
        waitUntil("the screen to close", screen::isFinishing);
        assertTrue(cooks.members.contains(dana));
        assertFalse(hikers.members.contains(dana));
    }

    @Test
    public void aFailedClaimDoesNotStopTheQueue() throws Exception {
        Store.Group hikers = group("Hikers", true);
        registerThroughTheApp();
        Uri request = Uri.parse("https://prod.server.example/?request_ids=request-Hikers,request-Cooks");
        LaunchFromFacebook screen = Robolectric.buildActivity(LaunchFromFacebook.class, new Intent(Intent.ACTION_VIEW, request)).setup().get();

        waitUntil("the first request's question", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Every invite_claim call throws from here on, while the Hikers question is already
        // showing; the link also names request-Cooks, which has no group in the store.
        server.on("invite_claim", call -> {
            throw new IOException("the connection drops");
        });
        answer("Eli invited you to the space Hikers. Join?", DialogInterface.BUTTON_POSITIVE);
        waitUntil("the screen to close", screen::isFinishing);
        // The accepted Hikers join still goes through and the screen finishes despite the failing
        // claim, so the group holds eli plus the main user, 2 members.
        assertEquals(2, hikers.members.size());
    }
}
