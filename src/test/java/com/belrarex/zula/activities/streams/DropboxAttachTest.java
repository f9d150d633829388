/*
 * Attaches a Dropbox share link to a post through the composer's file menu, then checks the label
 * the composer shows and the attachment the server receives. Intents pass from the stream to the
 * composer to the Dropbox screen, and each result goes back through returnResult.
 */
package com.belrarex.zula.activities.streams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belrarex.zula.R;
import com.belrarex.zula.activities.DropBoxActivity;
import com.belrarex.zula.activities.composers.ComposePostActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** A Dropbox file's link attached to a post from the composer's file button. */
public class DropboxAttachTest extends StreamUser {

    @Test
    public void aDropboxLinkIsAttachedAndPostedAsADownloadLinkWithTheFilesName() throws Exception {
        signInWithAGroup();
        StreamActivity stream = openStream();
        stream.findViewById(R.id.composeButton).performClick();
        Intent composeIntent = nextStarted(ComposePostActivity.class);
        ComposePostActivity compose = Robolectric.buildActivity(ComposePostActivity.class, composeIntent).setup().get();

        compose.findViewById(R.id.btnAddFile).performClick();
        // Item 1 of the file menu opens the Dropbox link screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent dropboxIntent = nextStarted(DropBoxActivity.class);
        DropBoxActivity dropbox = Robolectric.buildActivity(DropBoxActivity.class, dropboxIntent).setup().get();
        type(dropbox, R.id.txtWebLink, "https://www.dropbox.com/s/abc123/trail.pdf?dl=0");
        dropbox.findViewById(R.id.btnApply).performClick();
        returnResult(dropbox, compose, dropboxIntent);
        // The composer labels the attachment with the file name from the link's path, trail.pdf,
        // not with the whole link.
        assertEquals("trail.pdf", text(compose.findViewById(R.id.relMyView), R.id.txtAttachedLink));

        type(compose, R.id.txtPost, "The trail");
        compose.findViewById(R.id.btnCreatePost).performClick();
        returnResult(compose, stream, composeIntent);
        waitUntil("the post on the server", () -> !server.getStore().posts.isEmpty());
        JsonObject attachment = server.getStore().posts.get(0).content.getAsJsonArray("attachments").get(0).getAsJsonObject();
        assertEquals("trail.pdf", attachment.get("name").getAsString());
        // The stored link matches the typed one except that the dl=0 query value becomes dl=1, and
        // the name is the file name taken from the path.
        assertEquals("https://www.dropbox.com/s/abc123/trail.pdf?dl=1", attachment.get("body_url").getAsString());
    }
}
