/*
 * Tests the group settings screen opened from a stream's top drawer button: editing, switches,
 * group mail, sharing the public link, and deleting or leaving. createGroup makes the group on the
 * server and must come before openSettings, which builds the hub, stream and settings screens and
 * keeps their intents and controllers in fields. Results between screens are handed on by hand
 * with receiveResult. Because requests finish asynchronously, checks poll the server's live group
 * object or the screen until they hold.
 */
package com.belrarex.zula.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrarex.zula.AppTest;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.streams.StreamActivity;
import com.belrarex.zula.server.Store;
import com.belrarex.zula.utils.ClipboardUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

public class GroupSettingsTest extends AppTest {

    /**
     * Set by createGroup and openSettings; deleteOrLeave and the tests use them to hand results
     * back to the screens that started them.
     */
    private ActivityController<HubActivity> hubController;
    private StreamActivity stream;
    private Intent hubIntent, streamIntent, editorIntent;
    private ActivityController<MissionEditorActivity> editorController;

    /** Dana registers through the app; her other device makes a group of hers on the server. */
    private Store.Group createGroup(String properties) throws Exception {
        hubIntent = registerThroughTheApp();
        JSONObject request = new JSONObject().put("session_token", Preferences.getStringPref(app, "sessionToken", ""))
                .put("group_name", "Hikers").put("group_properties", new JSONObject(properties));
        return server.getStore().groups.get(post("group_create", request.toString()).getString("group_id"));
    }

    /** Taps the group's tile on the hub, then the stream's top drawer button; returns the settings screen. */
    private MissionEditorActivity openSettings() {
        hubController = Robolectric.buildActivity(HubActivity.class, hubIntent).setup();
        HubActivity hub = hubController.get();
        streamIntent = tapTheGroupTile(hub);
        stream = Robolectric.buildActivity(StreamActivity.class, streamIntent).setup().get();
        assertEquals("Hikers", ((TextView) stream.findViewById(R.id.lblZulaName)).getText().toString());
        // The drawer button is tapped only once it is enabled.
        waitUntil("the top drawer button", () -> stream.findViewById(R.id.btnOpenTopDrawer).isEnabled());
        stream.findViewById(R.id.btnOpenTopDrawer).performClick();
        editorIntent = nextStarted(MissionEditorActivity.class);
        editorController = Robolectric.buildActivity(MissionEditorActivity.class, editorIntent).setup();
        MissionEditorActivity editor = editorController.get();
        // The screen is returned only once the group's name is shown, i.e. its details have
        // loaded.
        waitUntil("the group's details", () -> ((TextView) editor.findViewById(R.id.valZulaName)).getText().length() > 0);
        return editor;
    }

    /** Taps a control once the screen is no longer busy. */
    private static void tap(Activity screen, int id) {
        View view = screen.findViewById(id);
        // Polls until the control is enabled and the activity indicator is not visible, so the tap
        // is not lost while a request runs.
        waitUntil("the screen to be ready", () -> view.isEnabled() && screen.findViewById(R.id.actInd).getVisibility() != View.VISIBLE);
        view.performClick();
    }

    /** Answers yes to the question that the last tap asked. */
    private static void answerYes(String question) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is checked before answering, so an unexpected dialog fails the test instead
        // of being confirmed.
        assertEquals(question, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps delete (or leave), says yes, and hands the settings' result to the stream, which closes. */
    private void deleteOrLeave(MissionEditorActivity editor, int question) {
        tap(editor, R.id.deleteZulaButton);
        answerYes(editor.getString(question));
        waitUntil("the settings to close", editor::isFinishing);
        // The settings' result is passed to the stream by hand; the stream is expected to close in
        // response.
        shadowOf(stream).receiveResult(editorIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        waitUntil("the stream to close", stream::isFinishing);
    }

    private static Intent nextIntent(Activity screen) {
        Intent[] started = new Intent[1];
        // A one-element array carries the intent out of the polling lambda.
        waitUntil("an intent", () -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void ownerEditsNameDescriptionAndPhoto() throws Exception {
        Store.Group group = createGroup("{\"description\":\"Weekend walks\",\"mail_name\":\"hikers\"}");
        MissionEditorActivity editor = openSettings();

        // The first edit tap opens the fields for editing; the second, after the new values and
        // photo are set, saves them.
        tap(editor, R.id.btnEdit);
        type(editor, R.id.txtZulaName, "Hill walkers");
        type(editor, R.id.txtZulaMission, "Sundays");
        tap(editor, R.id.zulaAvatarImage);
        // The avatar dialog's second item opens a document picker, checked below by its action.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        File photo = new File(app.getCacheDir(), "hill.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40 by 40 JPEG written to the cache directory serves as the picked photo, returned
            // as a file URI.
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        tap(editor, R.id.btnEdit);

        // Polls the server's group until a photo is stored, then checks the saved name and
        // description.
        waitUntil("the new photo on the server", () -> group.photo != null);
        assertEquals("Hill walkers", group.name);
        assertEquals("Sundays", group.description);
        waitUntil("the new name on the screen", () -> "Hill walkers".equals(((TextView) editor.findViewById(R.id.valZulaName)).getText().toString()));
        tap(editor, R.id.btnBack);
        // Handing the settings' result to the stream updates its shown group name.
        shadowOf(stream).receiveResult(editorIntent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("Hill walkers", ((TextView) stream.findViewById(R.id.lblZulaName)).getText().toString());
    }

    @Test
    public void switchesChangeTheGroupAndThePostSoundsOfTheMember() throws Exception {
        Store.Group group = createGroup("{\"mail_name\":\"hikers\"}");
        MissionEditorActivity editor = openSettings();
        String userId = Preferences.getStringPref(app, "userId", "");

        // Each switch tap changes one field of the server's group; post sounds are kept per member
        // in the soundOff map under the user's id.
        tap(editor, R.id.allowPostSoundsButton);
        waitUntil("post sounds off", () -> Boolean.TRUE.equals(group.soundOff.get(userId)));
        tap(editor, R.id.notifyWhenMembersJoinButton);
        waitUntil("join notices off", () -> group.suppressNoisePns);
        tap(editor, R.id.allowGroupCallsButton);
        waitUntil("group calls off", () -> group.blockConfCalls);
        tap(editor, R.id.allowAllToInviteButton);
        waitUntil("all can invite", () -> group.allCanInvite);
        tap(editor, R.id.publicUrlEnable);
        waitUntil("a public URL", () -> group.isOpen);

        // The switches' drawables must show post sounds off and the public URL on.
        waitUntil("the switches to show it", () -> shownSwitch(editor, R.id.allowPostSoundsButton) == R.drawable.switch_off
                && shownSwitch(editor, R.id.publicUrlEnable) == R.drawable.switch_on);
    }

    private static int shownSwitch(Activity screen, int id) {
        return shadowOf(((ImageButton) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void groupMailIsSetUpThenCopied() throws Exception {
        createGroup("{}");
        Store.User dana = server.getStore().userByLogin("dana@example.com");
        // Pending addresses are cleared so the later check sees only the one entered here.
        dana.pendingEmails.clear();
        MissionEditorActivity editor = openSettings();
        TextView status = editor.findViewById(R.id.zulaMailStatus);
        // With no group mail set up, the status label reads "Setup".
        waitUntil("the mail button", () -> "Setup".equals(status.getText().toString()));

        status.performClick();
        Intent setupIntent = nextStarted(EmailVerificationActivity.class);
        EmailVerificationActivity setup = Robolectric.buildActivity(EmailVerificationActivity.class, setupIntent).setup().get();
        assertEquals("Set Selected Email", ((TextView) setup.findViewById(R.id.screen_title_text)).getText().toString());
        // With no mail name given, the expected address is the group name lowercased, "hikers", at
        // groups.localhost.
        assertEquals("hikers@groups.localhost", ((TextView) setup.findViewById(R.id.zulaEmail)).getText().toString());
        type(setup, R.id.emailToVerify, "dana@hikers.example");
        setup.findViewById(R.id.emailVerifyButton).performClick();
        // Sending the check stores the address as pending on the server and confirms with this
        // message.
        assertEquals("Sent to dana@hikers.example\nPlease check your mail", dialogMessage());
        assertEquals("[dana@hikers.example]", dana.pendingEmails.toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(editor).receiveResult(setupIntent, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
        // Once the setup screen's result is back, the label reads "Resend" while the address is
        // unconfirmed.
        assertEquals("Resend", status.getText().toString());

        // The address is confirmed on the server, and pausing and resuming the screen makes it
        // show "Copy".
        server.confirmEmail("dana@hikers.example");
        editorController.pause().resume();
        waitUntil("the copy button", () -> "Copy".equals(status.getText().toString()));
        status.performClick();
        // Tapping "Copy" puts the group's mail address on the clipboard.
        assertEquals("hikers@groups.localhost", ClipboardUtils.getCopiedText(app).toString());
    }

    @Test
    public void publicUrlIsSharedByMailFacebookTwitterAndClipboard() throws Exception {
        Store.Group group = createGroup("{\"mail_name\":\"hikers\",\"is_open\":1}");
        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        // Registers an app for plain-text sends under this package name, so the share dialog's
        // second item has a target.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), facebook);
        MissionEditorActivity editor = openSettings();
        // The public link is the server URL, then "/join", with the group id as g and the access
        // code as c.
        String url = server.getUrl() + "/join?g=" + group.groupId + "&c=" + group.accessCode;

        Intent[] shared = new Intent[3];
        // The dialog is opened four times; the first three items each start an intent, and the
        // fourth copies the link to the clipboard, so only three intents are collected.
        for (int i = 0; i < 4; i++) {
            tap(editor, R.id.publicZulaShare);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            if (i < 3)
                shared[i] = nextIntent(editor);
        }
        assertEquals("mailto:", shared[0].getDataString());
        assertTrue(shared[0].getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(url));
        // The second item sends plain text straight to the registered package, with the link in
        // the text.
        assertEquals("com.facebook.katana", shared[1].getPackage());
        assertTrue(shared[1].getStringExtra(Intent.EXTRA_TEXT).contains(url));
        assertTrue(shared[2].getDataString().startsWith("https://twitter.com/intent/tweet?text="));
        assertTrue(shared[2].getData().getQueryParameter("text").contains(url));
        assertEquals(url, ClipboardUtils.getCopiedText(app).toString());
    }

    @Test
    public void ownerDeletesTheGroupAndTheHubDropsIt() throws Exception {
        Store.Group group = createGroup("{\"mail_name\":\"hikers\"}");
        MissionEditorActivity editor = openSettings();

        // Deleting removes the group from the server's store, and the stream closes.
        deleteOrLeave(editor, R.string.want_to_delete_space);
        assertFalse(server.getStore().groups.containsKey(group.groupId));
        // The hub gets RESULT_CANCELED for the stream; pausing and resuming it reloads the groups
        // and shows the empty notice.
        shadowOf(hubController.get()).receiveResult(streamIntent, Activity.RESULT_CANCELED, null);
        hubController.pause().resume();
        View noGroups = hubController.get().findViewById(R.id.textNoZulas);
        waitUntil("the hub to show no groups", () -> noGroups.getVisibility() == View.VISIBLE);
    }

    @Test
    public void memberLeavesTheGroup() throws Exception {
        post("user_signup", "{\"login_name\":\"eli@example.com\",\"password\":\"secret123\",\"real_name\":\"Eli\"}");
        Store.Group group = createGroup("{\"mail_name\":\"hikers\"}");
        // Ownership is moved in the server's store to the other account, which also becomes a
        // member, so the registered user is a plain member.
        group.owner = server.getStore().userByLogin("eli@example.com").userId;
        group.members.add(group.owner);
        MissionEditorActivity editor = openSettings();

        // For a member the delete button reads "leave" and the edit button is not visible.
        assertEquals(editor.getString(R.string.leave_space), ((TextView) editor.findViewById(R.id.deleteZulaButton)).getText().toString());
        assertNotEquals(View.VISIBLE, editor.findViewById(R.id.btnEdit).getVisibility());
        deleteOrLeave(editor, R.string.want_to_leave_space);
        // After leaving, only the new owner remains, and the group itself still exists.
        assertEquals(1, group.members.size());
        assertFalse(group.members.contains(Preferences.getStringPref(app, "userId", "")));
        assertNotNull(server.getStore().groups.get(group.groupId));
    }
}
