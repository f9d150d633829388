/*
 * Exercises the group stream as a member sees it. The tests cover row layout, fetching older and
 * newer posts, voting, mentions, the long-press menu, and opening attached images, links and
 * files. Setup registers the device user through the app, signs up a second user through the
 * server and puts both in one group. Posts are then sent with the second user's session, so they
 * arrive as if from another device. Each test opens the stream from the hub's tile and waits for
 * rows, because loading runs off the main thread. Rows are found by the body text on screen.
 */
package com.belrarex.zula.activities.streams;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarex.zula.AppTest;
import com.belrarex.zula.DateTimeUtils;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.HubActivity;
import com.belrarex.zula.activities.ShowMentionsActivity;
import com.belrarex.zula.activities.ShowVotersActivity;
import com.belrarex.zula.activities.WebScreenActivity;
import com.belrarex.zula.activities.utility_activities.SimpleImageViewer;
import com.belrarex.zula.server.Store;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;

import javax.imageio.ImageIO;

/** Dana opens her group's stream from the hub's tile and uses what Ben posted there (from his own device). */
public class StreamTest extends AppTest {
    /**
     * Users read back from the server's store after setup; their ids and tokens go into post
     * bodies.
     */
    private Store.User dana, ben;
    private Store.Group group;
    /**
     * Session of the second member, so benPosts sends as that user and not as the one signed in on
     * the device.
     */
    private String benSession;
    /**
     * The intent that registration left the app on, reused in openStream to build the hub.
     */
    private Intent hubIntent;

    @Before
    public void makeTheGroup() throws Exception {
        hubIntent = registerThroughTheApp();
        String benToken = post("user_signup", "{\"login_name\":\"ben@example.com\",\"password\":\"secret123\",\"real_name\":\"Ben Katz\"}").getString("token");
        // post_send needs a session token, so the signup token is exchanged for one here.
        benSession = post("session_start", "{\"user\":{\"token\":\"" + benToken + "\"}}").getString("session_token");
        dana = server.getStore().userByLogin("dana@example.com");
        ben = server.getStore().userByLogin("ben@example.com");
        group = putGroup("Design", dana, ben);
    }

    /** Ben posts to the group; returns the post's id. */
    private String benPosts(String content) throws Exception {
        // The content is spliced in as raw JSON, so callers pass a JSON object literal; the
        // returned post_id lets tests find the post in the store.
        return post("post_send", "{\"session_token\":\"" + benSession + "\",\"to_id\":\"" + group.groupId + "\",\"content\":" + content + "}").getString("post_id");
    }

    /** Opens the hub, taps the group's tile and waits for the stream to show its rows. */
    private StreamActivity openStream() {
        HubActivity hub = Robolectric.buildActivity(HubActivity.class, hubIntent).setup().get();
        AdapterView<?> grid = hub.findViewById(R.id.myZulasGrid);
        // Waits for exactly one tile, the group made in setup.
        waitUntil("the tile", () -> grid.getChildCount() == 1);
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // a finger taps the tile
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        StreamActivity stream = startNext(StreamActivity.class);
        // Returns only after the list has at least one child view, so callers can look rows up at
        // once.
        waitUntil("the posts", () -> list(stream).getChildCount() > 0);
        return stream;
    }

    private static ListView list(StreamActivity stream) {
        return stream.findViewById(R.id.streamListView);
    }

    /** The row on screen that shows the text. */
    private static View row(StreamActivity stream, String text) {
        ListView list = list(stream);
        // Scans child views only, meaning rows laid out on screen; the null result is what tests
        // wait on for a row to appear or disappear.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (text.equals(text(row, R.id.lblBody)))
                return row;
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void theStreamShowsThePostsNewestAtTheEndAndFetchesMoreAtEitherEnd() throws Exception {
        // 25 plain posts plus an event and a poll make 27 in all, the count expected once older
        // posts are fetched.
        for (int i = 1; i <= 25; i++)
            benPosts("{\"text\":\"post " + i + "\"}");
        // The event's start is given in seconds; the row is expected to show 1800000000 times
        // 1000, that is 1800000000000 ms.
        benPosts("{\"text\":\"Offsite\",\"action\":{\"type\":\"event\",\"event_info\":{\"starts\":1800000000,\"cancelled\":0}}}");
        // The newest post carries attention, a mention of the device user, an approval action and
        // a link attachment, so one row exercises every widget checked below.
        benPosts("{\"text\":\"Lunch?\",\"attention\":true,\"mentions\":[{\"user_id\":\"" + dana.userId + "\",\"name\":\"Dana\"}],"
                + "\"action\":{\"type\":\"approval\"},\"attachments\":[{\"name\":\"Menu\",\"link_url\":\"http://menu.example\"}]}");
        StreamActivity stream = openStream();
        ListView list = list(stream);

        waitUntil("the newest row", () -> row(stream, "Lunch?") != null);
        View newest = row(stream, "Lunch?");
        // Newest at the end means the last child view on screen.
        assertEquals(list.getChildAt(list.getChildCount() - 1), newest);
        assertEquals("Ben Katz", text(newest, R.id.lblSenderName));
        assertTrue(!text(newest, R.id.lblPostDate).isEmpty());
        assertEquals("@Dana", text(newest, R.id.lblMentions));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.imgRedTop).getVisibility());
        assertEquals(View.VISIBLE, newest.findViewById(R.id.relVote).getVisibility());
        // No one has voted yet, so the up count reads 0.
        assertEquals("0", text(newest, R.id.txtVoteUp));
        assertEquals("Menu", text(newest, R.id.txtAttachedLink));
        waitUntil("the event row", () -> row(stream, "Offsite") != null);
        assertEquals(DateTimeUtils.LongToDateAndTimeString(1800000000000L), text(row(stream, "Offsite"), R.id.lblEventDateAndTime));

        // scrolled to the oldest row, the older posts come
        list.setSelection(0);
        // Selecting position 0 makes the stream fetch older posts; 27 is every post sent before
        // this point.
        waitUntil("the older posts", () -> list.getCount() == 27);
        // Items are JSON strings of the post, and after the fetch the oldest comes first.
        assertEquals("post 1", new JSONObject(list.getItemAtPosition(0).toString()).getJSONObject("content").getString("text"));

        // at the newest end, a pull past it shows what was posted since
        benPosts("{\"text\":\"Later\"}");
        list.setSelection(list.getCount() - 1);
        // Selecting the last item is not enough on its own; the pull must start only after it is
        // laid out as the last visible position.
        waitUntil("the newest row in view", () -> list.getLastVisiblePosition() == list.getCount() - 1);
        pullPastTheEnd(list);
        // The one new post brings the total to 28.
        waitUntil("the new post", () -> list.getCount() == 28);
    }

    @Test
    public void aVoteIsCountedAndTheVotersAndMentionsShow() throws Exception {
        // The poll mentions the second member, whom the mentions screen must list later.
        String poll = benPosts("{\"text\":\"Friday off?\",\"action\":{\"type\":\"approval\"},\"mentions\":[{\"user_id\":\"" + ben.userId + "\",\"name\":\"Ben Katz\"}]}");
        StreamActivity stream = openStream();
        waitUntil("the poll", () -> row(stream, "Friday off?") != null);
        // voters are named from the group's members, which the stream keeps once they are read
        File members = new File(app.getCacheDir(), String.format(StreamActivity.STREAM_MEMBERS_FNAME, group.groupId));
        waitUntil("the members", members::exists);

        row(stream, "Friday off?").findViewById(R.id.btnVoteUp).performClick();
        // The vote reaches the server in the background, stored under action.responses keyed by
        // user id.
        waitUntil("the vote on the server", () -> voteOf(poll, dana) != null);
        assertTrue(voteOf(poll, dana).get("yes").getAsBoolean());
        // the server's copy of the post replaces it: counted, and the vote can be changed to no
        waitUntil("the server's copy", () -> row(stream, "Friday off?").findViewById(R.id.btnVoteDown).isEnabled());
        assertEquals("1", text(row(stream, "Friday off?"), R.id.txtVoteUp));

        row(stream, "Friday off?").findViewById(R.id.btnSeeVoters).performClick();
        ShowVotersActivity voters = startNext(ShowVotersActivity.class);
        ListView people = voters.findViewById(R.id.lstPeople);
        waitUntil("the voter", () -> people.getChildCount() == 1);
        assertEquals("Dana Levi", text(people.getChildAt(0), R.id.lblName));

        row(stream, "Friday off?").findViewById(R.id.btnShowMentions).performClick();
        ShowMentionsActivity mentions = startNext(ShowMentionsActivity.class);
        ListView mentioned = mentions.findViewById(R.id.lstPeople);
        waitUntil("the mentioned", () -> mentioned.getChildCount() == 1);
        assertEquals("Ben Katz", text(mentioned.getChildAt(0), R.id.lblName));
    }

    /**
     * Reads the store under the server's lock, since the server writes it from another thread. A
     * missing user key makes Gson return null, so waitUntil keeps polling until the vote is
     * recorded.
     */
    private com.google.gson.JsonObject voteOf(String postId, Store.User user) {
        synchronized (server) {
            for (Store.Post p : server.getStore().posts)
                if (p.postId.equals(postId))
                    return p.content.getAsJsonObject("action").getAsJsonObject("responses").getAsJsonObject(user.userId);
        }
        return null;
    }

    @Test
    public void aLongPressCopiesThePostsTextAndDeletesAnOwnPost() throws Exception {
        // A session for the device user, so the second post is the user's own and its menu offers
        // delete.
        String danaSession = post("session_start", "{\"user\":{\"token\":\"" + dana.token + "\"}}").getString("session_token");
        benPosts("{\"text\":\"Meet at ten\"}");
        String mine = post("post_send", "{\"session_token\":\"" + danaSession + "\",\"to_id\":\"" + group.groupId + "\",\"content\":{\"text\":\"Typo post\"}}").getString("post_id");
        StreamActivity stream = openStream();
        waitUntil("the rows", () -> row(stream, "Meet at ten") != null && row(stream, "Typo post") != null);

        chooseFromTheLongPressMenu(row(stream, "Meet at ten"), stream.getString(R.string.copy));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Meet at ten", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        chooseFromTheLongPressMenu(row(stream, "Typo post"), stream.getString(R.string.delete));
        waitUntil("the row to go", () -> row(stream, "Typo post") == null);
        // Checks the store under the server's lock: no post may still have the deleted post's id.
        synchronized (server) {
            assertTrue(server.getStore().posts.stream().noneMatch(p -> p.postId.equals(mine)));
        }
    }

    private static void chooseFromTheLongPressMenu(View row, String title) {
        // Items are matched by title, not position, because the menu's items differ between own
        // posts and others' posts.
        row.performLongClick();
        waitUntil("the menu", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (title.equals(String.valueOf(((MenuItem) menu.getAdapter().getItem(i)).getTitle())))
                menu.clickOnItem(i);
        // Clearing the latest dialog makes the next call's wait see only its own menu, not this
        // one.
        ShadowAlertDialog.reset();
    }

    @Test
    public void anAttachedImageOpensInTheViewerToShareOrOpenElsewhere() throws Exception {
        byte[] jpeg = jpeg();
        // The image goes in as base64 in body, so the server holds its bytes for download.
        benPosts("{\"text\":\"Our logo\",\"attachments\":[{\"name\":\"logo.jpg\",\"mime_type\":\"image/jpeg\",\"body\":\"" + Base64.getEncoder().encodeToString(jpeg) + "\"}]}");
        StreamActivity stream = openStream();
        waitUntil("the post", () -> row(stream, "Our logo") != null);

        row(stream, "Our logo").findViewById(R.id.relAttachedImage).performClick();
        SimpleImageViewer viewer = startNext(SimpleImageViewer.class);
        // The spinner reaching GONE marks the end of image loading.
        waitUntil("the image", () -> viewer.findViewById(R.id.spinningWheel).getVisibility() == View.GONE);
        assertTrue(((ImageView) viewer.findViewById(R.id.viewerImage)).getDrawable() instanceof BitmapDrawable);

        shadowOf(viewer).clickMenuItem(R.id.shareButton);
        // Share starts a chooser, and the wrapped ACTION_SEND intent sits in EXTRA_INTENT; its
        // stream must point at a file with the same bytes.
        Intent send = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(jpeg, Files.readAllBytes(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));

        shadowOf(viewer).clickMenuItem(R.id.viewButton);
        Intent view = nextIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertArrayEquals(jpeg, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
        // Handing the file to another app also finishes the viewer.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void anAttachedWebLinkOpensInTheWebScreen() throws Exception {
        benPosts("{\"text\":\"Read this\",\"attachments\":[{\"name\":\"The plan\",\"link_url\":\"http://plan.example/\"}]}");
        StreamActivity stream = openStream();
        waitUntil("the post", () -> row(stream, "Read this") != null);

        row(stream, "Read this").findViewById(R.id.relAttachedLink).performClick();
        WebScreenActivity web = startNext(WebScreenActivity.class);
        assertEquals("The plan", ((TextView) web.findViewById(R.id.lblTitle)).getText().toString());
        // The URL is not loaded right away, so the main looper is advanced one second before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("http://plan.example/", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void anAttachedFileIsDownloadedAndHandedToAViewer() throws Exception {
        byte[] pdf = "%PDF-1.4 agenda".getBytes(StandardCharsets.UTF_8);
        benPosts("{\"text\":\"Agenda\",\"attachments\":[{\"name\":\"agenda.pdf\",\"mime_type\":\"application/pdf\",\"body\":\"" + Base64.getEncoder().encodeToString(pdf) + "\"}]}");
        StreamActivity stream = openStream();
        waitUntil("the post", () -> row(stream, "Agenda") != null);

        row(stream, "Agenda").findViewById(R.id.relAttachedLink).performClick();
        // The activity indicator shows the downloading message right after the tap, while the
        // download is still under way.
        assertEquals(stream.getString(R.string.downloading_file), text(stream.getWindow().getDecorView(), R.id.lblActInd));
        Intent view = nextIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(pdf, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
        // Once the view intent has fired, the indicator is hidden again.
        assertEquals(View.INVISIBLE, stream.findViewById(R.id.actInd).getVisibility());
    }

    // Mends

    @Test
    public void votingUpDisablesTheUpButton() throws Exception {
        benPosts("{\"text\":\"Friday off?\",\"action\":{\"type\":\"approval\"}}");
        StreamActivity stream = openStream();
        waitUntil("the poll", () -> row(stream, "Friday off?") != null);
        View up = row(stream, "Friday off?").findViewById(R.id.btnVoteUp);
        up.performClick();
        // The up button is disabled at once, without waiting for the server's answer.
        assertFalse(up.isEnabled());
    }

    @Test
    public void aFileOfATypeThePhoneCannotOpenTurnsTheSpinnerOff() throws Exception {
        String postId = benPosts("{\"text\":\"Old agenda\",\"attachments\":[{\"name\":\"agenda.pdf\",\"mime_type\":\"application/pdf\",\"body_url\":\"\"}]}");
        synchronized (server) { // listed with no download link, and renamed since to a type no app opens
            for (Store.Doc d : server.getStore().docs.values())
                if (d.post.postId.equals(postId))
                    (d.attachment = d.attachment.deepCopy()).addProperty("name", "agenda.qqz");
        }
        StreamActivity stream = openStream();
        waitUntil("the post", () -> row(stream, "Old agenda") != null);

        row(stream, "Old agenda").findViewById(R.id.relAttachedLink).performClick();
        assertEquals(stream.getString(R.string.file_type_not_supported), dialogMessage());
        // After the unsupported-type message the indicator is back to INVISIBLE, the same state as
        // after a successful download.
        assertEquals(View.INVISIBLE, stream.findViewById(R.id.actInd).getVisibility());
    }

    private static byte[] jpeg() throws Exception {
        // An 8 by 8 image, all black by default, encoded with ImageIO gives valid JPEG bytes
        // without a file on disk.
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A quick upward drag of more than 20 mm, from the bottom of the list. */
    private static void pullPastTheEnd(ListView list) {
        long t = SystemClock.uptimeMillis();
        // The gesture starts at mid-width, 10 px above the list's bottom edge.
        float x = list.getWidth() / 2f, y = list.getHeight() - 10;
        // The gesture is down, moves 30 and 330 px upward, then up at 330; every event has the
        // same time, so the drag takes no time at all.
        for (float[] move : new float[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 30}, {MotionEvent.ACTION_MOVE, 330}, {MotionEvent.ACTION_UP, 330}})
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, (int) move[0], x, y - move[1], 0));
    }
}
