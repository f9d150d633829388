/*
 * Attaches a Google Drive file to a post from the composer's file menu. The tests check that the
 * file gets shared by link and that the stored attachment carries a download link that depends on
 * the file's type. The class-level Config instruments the Google API client's java.net HTTP
 * package and applies the JavaNetRouting shadow, and each test gets a fresh google object. The
 * helpers must run in order within a test: openDriveFromTheComposer, then an optional account
 * choice, then pickInDrive, attachedName and postedAttachment. They share the activity and intent
 * fields.
 */
package com.belrarex.zula.activities.streams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.belrarex.zula.R;
import com.belrarex.zula.activities.composers.ComposePostActivity;
import com.belrarex.zula.activities.google_drive.GoogleDriveActivity;
import com.belrarex.zula.server.GoogleApisStandIn;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveId;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** A Google Drive file shared by link and attached to a post from the composer's file button. */
@Config(instrumentedPackages = "com.google.api.client.http.javanet", shadows = GoogleApisStandIn.JavaNetRouting.class)
public class GoogleDriveAttachTest extends StreamUser {
    /**
     * Holds the Drive files the tests put in and the permissions the screen adds; it is created
     * before each test and stopped after it.
     */
    private GoogleApisStandIn google;
    /**
     * These fields are set by openDriveFromTheComposer and read by the later helpers, so those
     * helpers are only valid after it has run in the same test.
     */
    private StreamActivity stream;
    private Intent composeIntent;
    private ComposePostActivity compose;
    private Intent driveIntent;
    private GoogleDriveActivity drive;

    @Before
    public void startGoogle() throws Exception {
        google = new GoogleApisStandIn();
    }

    @After
    public void stopGoogle() {
        google.stop();
    }

    /** Dana opens the composer in her group's stream and picks Google Drive from the file button's list. */
    private void openDriveFromTheComposer() throws Exception {
        signInWithAGroup();
        stream = openStream();
        stream.findViewById(R.id.composeButton).performClick();
        composeIntent = nextStarted(ComposePostActivity.class);
        compose = Robolectric.buildActivity(ComposePostActivity.class, composeIntent).setup().get();
        compose.findViewById(R.id.btnAddFile).performClick();
        // Item 2 of the file menu opens the Google Drive screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        driveIntent = nextStarted(GoogleDriveActivity.class);
        drive = Robolectric.buildActivity(GoogleDriveActivity.class, driveIntent).setup().get();
    }

    /** Drive's own file picker opens, and the user picks the file. */
    private void pickInDrive(String resourceId) {
        // First checks that the Drive screen launched Drive's open-file action. It then answers
        // the screen's intent-sender request with RESULT_OK and a DriveId built from the resource
        // id, as the picker would.
        nextStarted(DriveApi.ACTION_OPEN_FILE);
        ShadowActivity.IntentSenderRequest request = shadowOf(drive).getLastIntentSenderRequest();
        shadowOf(drive).callOnActivityResult(request.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(DriveApi.EXTRA_RESPONSE_DRIVE_ID, new DriveId(resourceId)));
    }

    private String attachedName() {
        // The Drive screen finishes only after its sharing work is done, so waiting on isFinishing
        // orders the result hand-off after the link exists.
        waitUntil("the shared link", drive::isFinishing);
        returnResult(drive, compose, driveIntent);
        return text(compose.findViewById(R.id.relMyView), R.id.txtAttachedLink);
    }

    /** Posts the text with the attachment; returns the attachment as the server got it. */
    private JsonObject postedAttachment(String text) {
        type(compose, R.id.txtPost, text);
        compose.findViewById(R.id.btnCreatePost).performClick();
        returnResult(compose, stream, composeIntent);
        waitUntil("the post on the server", () -> !server.getStore().posts.isEmpty());
        // Reads the first stored post's first attachment, which is the one just posted because
        // each test posts once.
        return server.getStore().posts.get(0).content.getAsJsonArray("attachments").get(0).getAsJsonObject();
    }

    @Test
    public void aPickedDriveDocumentIsSharedByLinkAndPostedAsItsPdfExport() throws Exception {
        // A file of the Google Docs type, which the screen is expected to attach as a PDF export
        // link, as asserted at the end.
        GoogleApisStandIn.DriveFile plan = google.putDriveFile("dana@gmail.com", "doc-7", "Trail plan",
                "application/vnd.google-apps.document");
        // With a single Google account on the device, no account chooser is expected before the
        // picker.
        shadowOf(AccountManager.get(app)).addAccount(new Account("dana@gmail.com", "com.google"));
        openDriveFromTheComposer();
        pickInDrive("doc-7");
        // Drive access first asks for consent: the screen starts the consent intent, the account
        // is allowed, and the consent result is handed back to the Drive screen.
        Intent consent = nextStarted(GoogleAuthUtil.ACTION_CONSENT);
        GoogleAuthUtil.allow("dana@gmail.com");
        shadowOf(drive).receiveResult(consent, Activity.RESULT_OK, new Intent());

        assertEquals("Trail plan", attachedName());
        JsonObject permission = plan.permissions.get(0);
        // Sharing must add one permission for anyone with the link, as reader; the three fields
        // are joined so a single assert checks them all.
        assertEquals("anyone reader true", permission.get("type").getAsString() + " "
                + permission.get("role").getAsString() + " " + permission.get("withLink"));
        JsonObject attachment = postedAttachment("The plan");
        assertEquals("Trail plan", attachment.get("name").getAsString());
        assertEquals("https://docs.google.com/feeds/download/documents/export/Export?id=doc-7&exportFormat=pdf",
                attachment.get("body_url").getAsString());
    }

    /** With two Google accounts Play services' chooser asks which; a file Google can't export keeps its own link and type. */
    @Test
    public void withTwoAccountsTheChosenOnesPdfIsAttachedByItsDownloadLink() throws Exception {
        // The file exists only under the second account, so picking it works only if the screen
        // uses the account the chooser returns.
        google.putDriveFile("dana.work@gmail.com", "scan-3", "Permit.pdf", "application/pdf");
        shadowOf(AccountManager.get(app)).addAccount(new Account("dana@gmail.com", "com.google"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("dana.work@gmail.com", "com.google"));
        // Allowing this account in advance means no consent intent is expected in this test.
        GoogleAuthUtil.allow("dana.work@gmail.com");
        openDriveFromTheComposer();
        Intent chooser = googleAccountChooser();
        // The chooser's answer names the account under KEY_ACCOUNT_NAME, the same key
        // AccountManager uses.
        shadowOf(drive).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "dana.work@gmail.com"));
        pickInDrive("scan-3");

        assertEquals("Permit.pdf", attachedName());
        JsonObject attachment = postedAttachment("The permit");
        // A PDF needs no export: the link is Drive's direct download form and the mime type stays
        // application/pdf, both joined into one checked string.
        assertEquals("https://drive.google.com/uc?id=scan-3&export=download application/pdf",
                attachment.get("body_url").getAsString() + " " + attachment.get("mime_type").getAsString());
    }
}
