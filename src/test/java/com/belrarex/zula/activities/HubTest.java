package com.belrarex.zula.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrarex.zula.AppTest;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.streams.ChatOneOnOneActivity;
import com.belrarex.zula.activities.streams.StreamActivity;
import com.belrarex.zula.model.caches.contacts_and_groups_cache.GroupRecordsCache;
import com.belrarex.zula.server.StandInServer;
import com.belrarex.zula.server.Store;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;

import javax.imageio.ImageIO;

/** The hub's three pages, as Dana uses them right after registering from the launcher. */
public class HubTest extends AppTest {
    /**
     * Intent that the registration flow hands to the hub; each test opens its own hub from it.
     */
    private Intent hubIntent;
    /**
     * The registered user's record in the server's store; tests read and change its fields
     * directly.
     */
    private Store.User dana;

    @Before
    public void register() {
        // Registration has to come first: the user record looked up on the next line exists only
        // once the app's signup has reached the server.
        hubIntent = registerThroughTheApp();
        dana = server.getStore().userByLogin("dana@example.com");
    }

    private HubActivity openHub() {
        return Robolectric.buildActivity(HubActivity.class, hubIntent).setup().get();
    }

    /** Taps a tab and lets the pager's snap run to its end. */
    private static void showPage(HubActivity hub, int tab) {
        hub.findViewById(tab).performClick();
        // Advancing the main looper's clock by a second, rather than only running the tasks
        // already due, lets the delayed frames of the page snap run before the test reads the
        // page's views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private File jpeg(String name) throws Exception {
        File file = folder.newFile(name);
        // An 8x8 RGB image is enough to make a real JPEG that the app can decode and upload; its
        // pixels are never checked.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private String jpegBase64() throws Exception {
        // The result is assigned to the store's photo fields below and compared with them later.
        return Base64.getEncoder().encodeToString(Files.readAllBytes(jpeg("photo.jpg").toPath()));
    }

    /** The view shows a downloaded picture, not one of the app's placeholders. */
    private static boolean showsAPhoto(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        // Robolectric reports -1 for a drawable that was not built from a resource id, so a
        // placeholder from the app's resources fails this check and a decoded bitmap passes it;
        // null means nothing is shown yet.
        return drawable != null && shadowOf(drawable).getCreatedFromResId() == -1;
    }

    private Intent nextStartedWithAction(String action) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Intents with other actions are popped and dropped on the way, so a later lookup cannot
        // find them again.
        while (intent != null && !action.equals(intent.getAction()))
            intent = shadowOf(app).getNextStartedActivity();
        // Fails the test when the queue runs dry without a match.
        assertNotNull("no " + action + " intent", intent);
        return intent;
    }

    @Test
    public void theGroupsPageShowsTilesWithUnreadBadgesAndTheCounterAndATileOpensTheStream() throws Exception {
        HubActivity hub = openHub();
        // With no groups on the server yet, the hub must settle on the empty text before the group
        // is added.
        waitUntil("the no-groups text", () -> hub.findViewById(R.id.textNoZulas).getVisibility() == View.VISIBLE);
        assertEquals(hub.getString(R.string.no_spaces), text(hub, R.id.textNoZulas));

        Store.Group design = putGroup("Design", dana);
        String photo = jpegBase64();
        // The server thread reads the group while the test writes to it, so both writes happen
        // under the server's lock.
        synchronized (server) {
            design.unread.put(dana.userId, 3);
            design.photo = photo;
        }
        // The hub reloads its group list on this broadcast, so the activity needs no restart.
        app.sendBroadcast(new Intent("com.belrarex.zula.refreshZulas"));
        AdapterView<?> grid = hub.findViewById(R.id.myZulasGrid);
        // Polls until the grid is shown with exactly one tile, the group that was just added.
        waitUntil("the tile", () -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() == 1);
        View tile = grid.getChildAt(0);
        assertEquals("Design", text(tile, R.id.lblZulaName));
        // This label carries 3, the unread count put for the user above.
        assertEquals("3", text(tile, R.id.lblZulaNumMembers));
        assertEquals(View.VISIBLE, tile.findViewById(R.id.iconNotification).getVisibility());
        waitUntil("the group's picture", () -> showsAPhoto(tile.findViewById(R.id.ZulaImage)));
        // With a single group, the header's total equals that group's 3 unread.
        assertEquals("3", text(hub, R.id.lblNotifications));
        // the stored list is the one its readers (the hub at start, the stream) read
        assertEquals("Design", GroupRecordsCache.load(app).get(0).getString("name"));

        // Tapping the tile must start StreamActivity with the group's record as a JSON string
        // extra.
        grid.performItemClick(tile, 0, 0);
        Intent stream = nextStarted(StreamActivity.class);
        assertEquals(design.groupId, new JSONObject(stream.getStringExtra("zulaRec")).getString("group_id"));
    }

    @Test
    public void thePeoplePageListsTheContactsAndARowOpensTheChat() throws Exception {
        // A second user signs up through the server API; sharing a group with the main user is
        // what lists him on the people page.
        post("user_signup", "{\"login_name\":\"ben@example.com\",\"password\":\"secret123\",\"real_name\":\"Ben Katz\"}");
        Store.User ben = server.getStore().userByLogin("ben@example.com");
        ben.company = "Acme";
        ben.title = "Engineer";
        putGroup("Design", dana, ben);
        HubActivity hub = openHub();

        showPage(hub, R.id.btnPeopleTab);
        AdapterView<?> people = hub.findViewById(R.id.lstPeople);
        // Exactly one row is expected: the main user is not listed among her own contacts.
        waitUntil("Ben's row", () -> people.getVisibility() == View.VISIBLE && people.getChildCount() == 1);
        View row = people.getChildAt(0);
        assertEquals("Ben Katz", text(row, R.id.lblName));
        assertEquals("Acme", text(row, R.id.personCompany));
        assertEquals("Engineer", text(row, R.id.personTitle));

        // The tap must open the one-on-one chat, carrying the contact's record as JSON.
        people.performItemClick(row, 0, 0);
        Intent chat = nextStarted(ChatOneOnOneActivity.class);
        assertEquals(ben.userId, new JSONObject(chat.getStringExtra("peopleRec")).getString("user_id"));
    }

    @Test
    public void theProfilePageShowsTheDetailsAndSavesEditsAndAPhotoFromTheGallery() throws Exception {
        String photo = jpegBase64();
        // These fields are planted before the hub opens, so the profile page loads them on start.
        synchronized (server) {
            dana.company = "Acme";
            dana.title = "Designer";
            dana.photo = photo;
        }
        HubActivity hub = openHub();
        showPage(hub, R.id.btnProfileTab);
        // The company text and a decoded avatar arrive from the server after the page opens, hence
        // the wait.
        waitUntil("the details", () -> text(hub, R.id.companyInfo).equals("Acme") && showsAPhoto(hub.findViewById(R.id.userAvatar)));
        assertEquals("Dana Levi", text(hub, R.id.userName));
        assertEquals("Designer", text(hub, R.id.userTitleInfo));

        // The same button reads Edit before editing, and its second tap below saves the edits.
        TextView editDone = hub.findViewById(R.id.btnNotifications);
        assertEquals(hub.getString(R.string.edit), editDone.getText().toString());
        editDone.performClick();
        type(hub, R.id.userName, "Dana Katz");
        type(hub, R.id.companyInfo, "Zula Ltd");
        type(hub, R.id.userTitleInfo, "Lead");
        hub.findViewById(R.id.userAvatar).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // select photo
        Intent pick = nextStartedWithAction(Intent.ACTION_OPEN_DOCUMENT);
        // Hands back a file Uri as if the document picker had returned a chosen picture.
        shadowOf(hub).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("me.jpg"))));
        editDone.performClick();

        // Saving is asynchronous; the wait ends once the server holds the new name and a photo
        // that differs from the planted one.
        waitUntil("the details and the new photo on the server", () -> dana.name.equals("Dana Katz") && !photo.equals(dana.photo));
        assertEquals("Zula Ltd", dana.company);
        assertEquals("Lead", dana.title);
    }

    /** Taps the profile page's email button once the hub shows the state; returns the email screen that opens. */
    private EmailVerificationActivity openEmailScreen(HubActivity hub, String button) {
        showPage(hub, R.id.btnProfileTab);
        // The button's caption shows the email state: RESEND for an unverified address and CHANGE
        // once it is verified, as the two calling tests use it.
        waitUntil("the email button", () -> text(hub, R.id.emailEditButton).equals(button));
        hub.findViewById(R.id.emailEditButton).performClick();
        return startNext(EmailVerificationActivity.class);
    }

    /** Taps the email screen's button; returns the message of the dialog that follows. */
    private String messageAfterVerify(EmailVerificationActivity screen) {
        // Capturing the current dialog first lets the wait below skip an older dialog and return
        // only the one that this tap produces.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.emailVerifyButton).performClick();
        return dialogMessageAfter(before);
    }

    @Test
    public void theEmailScreenRefusesAWrongOrTakenAddressAndReplacesThePendingOne() throws Exception {
        // Signing up a second user makes that address taken, for the second try below.
        post("user_signup", "{\"login_name\":\"ben@example.com\",\"password\":\"secret123\",\"real_name\":\"Ben Katz\"}");
        HubActivity hub = openHub();
        EmailVerificationActivity screen = openEmailScreen(hub, "RESEND");
        assertEquals("Resend Verification Email", text(screen, R.id.screen_title_text));
        assertEquals("dana@example.com", text(screen, R.id.emailToVerify));

        type(screen, R.id.emailToVerify, "dana.example.com");
        // Three tries in a row: a malformed address, then one that is already taken, then a new
        // one that gets sent.
        assertEquals("Please enter a valid email address", messageAfterVerify(screen));
        type(screen, R.id.emailToVerify, "ben@example.com");
        assertEquals("Email already owned by someone else", messageAfterVerify(screen));
        type(screen, R.id.emailToVerify, "dana@work.example");
        assertEquals("Sent to dana@work.example\nPlease check your mail", messageAfterVerify(screen));
        // Only the new address is pending, so the earlier pending one was replaced rather than
        // kept.
        assertEquals(Arrays.asList("dana@work.example"), dana.pendingEmails);

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the screen to close", screen::isFinishing);
        // Robolectric does not pass a finished activity's result back on its own, so the email
        // screen's result is delivered to the hub by hand.
        shadowOf(hub).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitUntil("the new address on the profile page", () -> text(hub, R.id.emailAddress).equals("dana@work.example"));
    }

    @Test
    public void aVerifiedAddressIsKeptWhenSentAgainAndDeletedWhenTheFieldIsCleared() throws Exception {
        // With the address verified, the button reads CHANGE, and sending the same address again
        // is refused with a prompt.
        server.confirmEmail("dana@example.com");
        EmailVerificationActivity screen = openEmailScreen(openHub(), "CHANGE");
        assertEquals(screen.getString(R.string.enter_a_different_email_to_replace_the_current), messageAfterVerify(screen));

        // After the clear button, the verify tap deletes the verified address on the server.
        screen.findViewById(R.id.clearEmailButton).performClick();
        assertEquals("Email removed dana@example.com", messageAfterVerify(screen));
        assertTrue(dana.verifiedEmails.isEmpty());
    }

    @Test
    public void aFailedDeleteIsReportedAndTheScreenTakesTapsAgain() throws Exception {
        server.confirmEmail("dana@example.com");
        EmailVerificationActivity screen = openEmailScreen(openHub(), "CHANGE");
        server.on("user_delete_email", call -> {
            // Every delete call fails with HTTP 500 from here on.
            throw new StandInServer.Fail(500, "storage down");
        });
        screen.findViewById(R.id.clearEmailButton).performClick();
        assertEquals("Unfortunately, could not remove dana@example.com", messageAfterVerify(screen));
        // The busy hourglass must be gone again, so that the screen takes taps again.
        assertEquals(View.GONE, screen.findViewById(R.id.screen_title_hourglass).getVisibility());
    }

    private static boolean switchIsOn(HubActivity hub, int id) {
        ImageButton button = hub.findViewById(id).findViewById(R.id.switchButton);
        // Reads the state from the drawable's resource: only the xml_switch_on image counts as on.
        return shadowOf(button.getDrawable()).getCreatedFromResId() == R.drawable.xml_switch_on;
    }

    @Test
    public void theSwitchesChangeTheSettingsAndARefusedChangePutsTheSwitchBack() {
        HubActivity hub = openHub();
        showPage(hub, R.id.btnProfileTab);
        // The sound switch is local: its preference is written at once, with no server call to
        // wait for.
        hub.findViewById(R.id.soundSwitch).findViewById(R.id.switchButton).performClick();
        assertFalse(switchIsOn(hub, R.id.soundSwitch));
        // With a default of true, an unwritten preference would read true, so false proves that
        // the tap stored it.
        assertFalse(Preferences.getBooleanPref(app, "prefsNotificationsSound", true));

        hub.findViewById(R.id.pnSwitch).findViewById(R.id.switchButton).performClick();
        // Push notifications change through the server, so the test waits for the stored flag.
        waitUntil("push notifications off on the server", () -> dana.pnOff);
        assertFalse(switchIsOn(hub, R.id.pnSwitch));

        // From now on every user_change call is refused with 403, so turning push notifications
        // back on must fail.
        server.on("user_change", call -> { throw new StandInServer.Fail(403, "not now"); });
        hub.findViewById(R.id.pnSwitch).findViewById(R.id.switchButton).performClick();
        // The switch must go back to off and the spinner must finish, while the server flag and
        // the local preference both keep the off value.
        waitUntil("the switch back off", () -> !switchIsOn(hub, R.id.pnSwitch)
                && hub.findViewById(R.id.actInd).getVisibility() == View.INVISIBLE);
        assertTrue(dana.pnOff);
        assertFalse(Preferences.getBooleanPref(app, "prefsPushNotifications", true));
    }

    @Test
    public void tellAFriendAndSendFeedbackHandTheTextToTheSystemsShareAndMail() {
        HubActivity hub = openHub();
        showPage(hub, R.id.btnProfileTab);
        hub.findViewById(R.id.tellAFriend).performClick();
        // Tell a friend hands a subject and a text to the system's share intent.
        Intent share = nextStartedWithAction(Intent.ACTION_SEND);
        assertEquals(hub.getString(R.string.see_you_on_zula), share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Download Zula."));

        hub.findViewById(R.id.sendFeedback).performClick();
        // Feedback opens a mail composer through a mailto data string with a preset subject.
        Intent mail = nextStartedWithAction(Intent.ACTION_SENDTO);
        assertEquals("mailto:support@app.example?subject=Feedback", mail.getDataString());
    }
}
