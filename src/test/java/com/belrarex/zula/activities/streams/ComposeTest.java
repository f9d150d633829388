/*
 * Drives the post composer from a group's stream with Robolectric and checks two things: what the
 * stream shows, and what the in-process server stores. Each test signs in with a group and opens
 * the stream through helpers inherited from StreamUser. Each child screen is built from the intent
 * the previous screen launched, so returnResult can carry its result back to the screen that
 * asked. Server-side checks poll with waitUntil or waitAsTimePasses because the post is sent off
 * the main thread. The attachGalleryPhoto and send helpers repeat the photo-menu and compose steps
 * for the shorter tests.
 */
package com.belrarex.zula.activities.streams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.belrarex.zula.R;
import com.belrarex.zula.activities.AddWebLinkActivity;
import com.belrarex.zula.activities.SelectMembersActivity;
import com.belrarex.zula.activities.composers.ComposePostActivity;
import com.belrarex.zula.server.Store;
import com.google.gson.JsonObject;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class ComposeTest extends StreamUser {

    @Test
    public void aPostWithMentionShoutPollPhotoAndLinkShowsAsSendingThenAsTheServersCopy() throws Exception {
        signInWithAGroup();
        StreamActivity stream = openStream();
        stream.findViewById(R.id.composeButton).performClick();
        // nextStarted returns the intent the stream launched, and building the composer from that
        // same intent is what lets returnResult route the composer's result back to the stream
        // later.
        Intent composeIntent = nextStarted(ComposePostActivity.class);
        ComposePostActivity compose = Robolectric.buildActivity(ComposePostActivity.class, composeIntent).setup().get();

        compose.findViewById(R.id.btnAddMention).performClick();
        Intent selectIntent = nextStarted(SelectMembersActivity.class);
        SelectMembersActivity select = Robolectric.buildActivity(SelectMembersActivity.class, selectIntent).setup().get();
        ListView people = select.findViewById(R.id.lstPeople);
        // The member list fills in asynchronously, so the test waits for an adapter with both
        // rows; their order is not fixed, which is why the next line looks the name up.
        waitUntil("the members", () -> people.getAdapter() != null && people.getAdapter().getCount() == 2);
        // Uses row 0 when its name label matches and otherwise row 1, which is only correct
        // because exactly two rows were awaited above.
        int omersRow = "Omer".equals(text(people.getAdapter().getView(0, null, people), R.id.lblName)) ? 0 : 1;
        people.performItemClick(people.getAdapter().getView(omersRow, null, people), omersRow, omersRow);
        select.findViewById(R.id.btnApply).performClick();
        // Delivers the selection screen's result to the composer, which then shows the picked
        // member in the mention label with an @ prefix.
        returnResult(select, compose, selectIntent);
        assertEquals("@Omer", text(compose.findViewById(R.id.relMyView), R.id.lblMentions));

        // Shout and poll only mark the draft; their effect is checked later as attention true and
        // an action key in the stored content.
        compose.findViewById(R.id.btnAddShout).performClick();
        compose.findViewById(R.id.btnAddPoll).performClick();

        compose.findViewById(R.id.btnAddPhoto).performClick();
        // Item 1 of the photo menu is the gallery choice, and it must start an ACTION_GET_CONTENT
        // picker, as asserted next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult picker = shadowOf(compose).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // Answers the picker with a file URI as if the user chose the photo; the thumbnail
        // container becomes visible only after the composer loads it, hence the wait.
        shadowOf(compose).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile())));
        waitUntil("the photo's thumbnail", () -> compose.findViewById(R.id.attachedThumbnailContainer).getVisibility() == View.VISIBLE);

        compose.findViewById(R.id.btnAddFile).performClick();
        // Item 0 of the file menu opens the web-link screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent linkIntent = nextStarted(AddWebLinkActivity.class);
        AddWebLinkActivity link = Robolectric.buildActivity(AddWebLinkActivity.class, linkIntent).setup().get();
        type(link, R.id.txtWebName, "Trail map");
        type(link, R.id.txtWebLink, "http://maps.example.com/trail");
        link.findViewById(R.id.btnApply).performClick();
        returnResult(link, compose, linkIntent);
        assertEquals("Trail map", text(compose.findViewById(R.id.relMyView), R.id.txtAttachedLink));

        type(compose, R.id.txtPost, "Meet at the gate");
        compose.findViewById(R.id.btnCreatePost).performClick();
        returnResult(compose, stream, composeIntent);
        // In the text rows() builds, fields are split by | and each row ends with a newline, so
        // the last row must end with the sending label and then the text: the post is drawn
        // locally before the server answers.
        assertTrue(rows(stream, R.id.streamListView), rows(stream, R.id.streamListView).endsWith("|" + stream.getString(R.string.sending) + "|Meet at the gate\n"));

        // Waiting for the stored doc to have data, not just an entry, makes sure the photo upload
        // has finished before the post's content is read.
        waitUntil("the photo's bytes on the server", () -> !server.getStore().docs.isEmpty()
                && server.getStore().docs.values().iterator().next().data != null);
        Store.Post sent = server.getStore().posts.get(0);
        JsonObject content = sent.content;
        assertEquals("Meet at the gate", content.get("text").getAsString());
        assertTrue(content.get("attention").getAsBoolean());
        assertTrue(content.has("action"));
        // Mentions reach the server as user ids, not display names.
        assertEquals(omer.userId, content.getAsJsonArray("mentions").get(0).getAsJsonObject().get("user_id").getAsString());
        // Attachments keep the order they were added in: the photo at index 0 and the link at
        // index 1.
        assertEquals("image/jpeg", content.getAsJsonArray("attachments").get(0).getAsJsonObject().get("mime_type").getAsString());
        assertEquals("http://maps.example.com/trail", content.getAsJsonArray("attachments").get(1).getAsJsonObject().get("link_url").getAsString());
        // Time is advanced until the last row's middle field is something other than the sending
        // label and no row still shows that label, meaning the server's copy replaced the local
        // one.
        waitAsTimePasses("the server's copy in the stream", () -> rows(stream, R.id.streamListView).matches("(?s).*\\|[^|]+\\|Meet at the gate\n")
                && !rows(stream, R.id.streamListView).contains(stream.getString(R.string.sending)));
    }

    @Test
    public void emptyTextIsRefusedWithTheScreensMessage() throws Exception {
        signInWithAGroup();
        StreamActivity stream = openStream();
        stream.findViewById(R.id.composeButton).performClick();
        ComposePostActivity compose = startNext(ComposePostActivity.class);
        compose.findViewById(R.id.btnCreatePost).performClick();
        // Creating with empty text only shows the message; the result code stays RESULT_CANCELED,
        // so the stream receives no post.
        assertEquals(compose.getString(R.string.please_enter_post_text), dialogMessage());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(compose).getResultCode());
    }

    /** Picks the photo from the gallery through the composer's photo menu. */
    private static void attachGalleryPhoto(ComposePostActivity compose, File photo) {
        compose.findViewById(R.id.btnAddPhoto).performClick();
        // Item 1 is the gallery entry, and the picker it starts is answered at once; callers that
        // need the thumbnail must wait for it themselves.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent picker = shadowOf(compose).getNextStartedActivityForResult().intent;
        shadowOf(compose).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** Writes a post in the composer the compose button opens, with a photo from the gallery when one is given. */
    private void send(StreamActivity stream, String text, File photo) {
        stream.findViewById(R.id.composeButton).performClick();
        Intent composeIntent = nextStarted(ComposePostActivity.class);
        ComposePostActivity compose = Robolectric.buildActivity(ComposePostActivity.class, composeIntent).setup().get();
        // With a null photo the post goes out as text only.
        if (photo != null)
            attachGalleryPhoto(compose, photo);
        type(compose, R.id.txtPost, text);
        compose.findViewById(R.id.btnCreatePost).performClick();
        returnResult(compose, stream, composeIntent);
    }

    @Test
    public void aPhotoClearedFromTheFileMenuIsNoLongerShownAsAttached() throws Exception {
        signInWithAGroup();
        StreamActivity stream = openStream();
        stream.findViewById(R.id.composeButton).performClick();
        ComposePostActivity compose = startNext(ComposePostActivity.class);
        attachGalleryPhoto(compose, photoFile());
        waitUntil("the photo's thumbnail", () -> compose.findViewById(R.id.attachedThumbnailContainer).getVisibility() == View.VISIBLE);
        compose.findViewById(R.id.btnAddFile).performClick();
        // Item 3 of the file menu clears the attached photo, after which the photo button's
        // background goes back to the icon_attach_photo drawable.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ImageView photoIndicator = compose.findViewById(R.id.imgAddPhoto);
        assertEquals(R.drawable.icon_attach_photo, shadowOf(photoIndicator.getBackground()).getCreatedFromResId());
    }

    @Test
    public void theSendingRowKeepsThePhotosPathWhereTheStreamRowReadsIt() throws Exception {
        signInWithAGroup();
        StreamActivity stream = openStream();
        File photo = photoFile();
        send(stream, "View from the top", photo);
        ListView list = stream.findViewById(R.id.streamListView);
        // The local sending row is the adapter's last item, a JSONObject; its first attachment
        // keeps the local file's absolute path under SYNTHETIC_POST_LOCAL_IMAGE_PATH.
        JSONObject sending = (JSONObject) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
        JSONObject attachment = sending.getJSONObject("content").getJSONArray("attachments").getJSONObject(0);
        assertEquals(photo.getAbsolutePath(), attachment.getString(StreamsCommon.SYNTHETIC_POST_LOCAL_IMAGE_PATH));
    }

    @Test
    public void postsAreSentOneAfterAnotherByOneSenderThread() throws Exception {
        signInWithAGroup();
        StreamActivity stream = openStream();
        send(stream, "First", null);
        send(stream, "Second", null);
        waitUntil("both posts on the server", () -> server.getStore().posts.size() == 2);
        // Counts live threads carrying the sender thread name once both posts are stored; a count
        // of 1 shows the second post did not start a second sender.
        int senders = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet())
            senders += thread.getName().equals(UploaderJobClasses.SEND_STREAM_POST_THREAD_NAME) ? 1 : 0;
        assertEquals(1, senders);
    }
}
