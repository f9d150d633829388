/*
 * Exercises a group's event list, event creation and viewing, and its shared-files list, all
 * opened from the group's stream. openStream must run first, since it sets the sessions, the
 * group, the calendar provider and the stream that the other helpers use. Events and files are
 * mostly put on the server directly, as another device would. The app's screens are then read
 * through their list adapters and checked against the server's store and the calendar provider.
 */
package com.belrarex.zula.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.calendar.CalendarProvider;
import com.belrarex.zula.AppTest;
import com.belrarex.zula.CalendarEventsDB;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.streams.StreamActivity;
import com.belrarex.zula.model.caches.CacheArrayList;
import com.belrarex.zula.server.Store;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;

/** A group's events and shared files, from the stream's tools. */
public class EventsAndFilesTest extends AppTest {

    /**
     * Set by openStream: the server's live group object, the two users' session tokens, and the
     * second user's id.
     */
    private Store.Group group;
    private String dana, bob, bobId;
    private StreamActivity stream;
    private EventsListActivity events;
    /**
     * Test calendar provider, registered in openStream under the calendar authority, so that the
     * app's calendar writes can be read back from its events map.
     */
    private CalendarProvider calendar;

    /** Dana registers through the app; her other device makes the group "Hikers", which Bob joins; she opens it from the hub. */
    private void openStream() throws Exception {
        Intent hubIntent = registerThroughTheApp();
        // The registered user's session token is read from the preference the app saved, so the
        // server calls below act as that user.
        dana = Preferences.getStringPref(app, "sessionToken", "");
        group = server.getStore().groups.get(post("group_create",
                "{\"session_token\":\"" + dana + "\",\"group_name\":\"Hikers\"}").getString("group_id"));
        // The second account signs up and then starts a session with its signup token, giving a
        // session token and a user id.
        String token = post("user_signup", "{\"login_name\":\"bob@example.com\",\"password\":\"pw\",\"real_name\":\"Bob\"}").getString("token");
        JSONObject session = post("session_start", "{\"user\":{\"token\":\"" + token + "\"}}");
        bob = session.getString("session_token");
        bobId = session.getString("user_id");
        // Joining with the group's access code brings the group to two members.
        post("group_join", "{\"session_token\":\"" + bob + "\",\"access_code\":\"" + group.accessCode + "\"}");
        calendar = Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");

        HubActivity hub = Robolectric.buildActivity(HubActivity.class, hubIntent).setup().get();
        stream = Robolectric.buildActivity(StreamActivity.class, tapTheGroupTile(hub)).setup().get();
        // Polls the stream's members cache file, named after the group id, until it holds both
        // members, which shows the stream has finished loading them.
        waitUntil("the members", () -> CacheArrayList.readArrayList(app, "stream_" + group.groupId + "_members.dat").size() == 2);
    }

    /** The user's other device posts an event starting in the given hours, which the user attends; returns its post id. */
    private String postEvent(String session, String userId, String subject, int startsInHours) throws Exception {
        // Start time in epoch seconds; multiplying by 3600L makes the arithmetic long. A negative
        // count gives a past event, e.g. -5 hours puts the start 18000 seconds ago, and each event
        // ends an hour after it starts.
        long starts = System.currentTimeMillis() / 1000 + startsInHours * 3600L;
        JSONObject info = new JSONObject().put("subject", subject).put("description", "With the group")
                .put("starts", starts).put("ends", starts + 3600).put("cancelled", 0);
        // The responses object maps the given user id to {"yes":1}, so the poster is counted as
        // attending.
        JSONObject action = new JSONObject().put("type", "event").put("event_info", info)
                .put("responses", new JSONObject().put(userId, new JSONObject().put("yes", 1)));
        JSONObject content = new JSONObject().put("text", subject).put("action", action);
        return post("post_send", new JSONObject().put("session_token", session).put("to_id", group.groupId)
                .put("content", content).toString()).getString("post_id");
    }

    private EventsListActivity openEvents() {
        stream.findViewById(R.id.btnToolEvent).performClick();
        EventsListActivity events = startNext(EventsListActivity.class);
        // Loading is taken as done once the activity indicator is no longer visible.
        waitUntil("the events", () -> events.findViewById(R.id.actInd).getVisibility() != View.VISIBLE);
        return events;
    }

    private static View row(Activity screen, int list, int position) {
        ListView lv = screen.findViewById(list);
        // Asks the adapter for a fresh row view with no view to reuse, so the row exists whether
        // or not the list has laid out children, and it reflects the adapter's current data.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The user's answer to the event, on the server. */
    private JSONObject answer(String postId, String userId) throws Exception {
        // Scans the server's posts in order and reparses the matching post's content into
        // org.json. A missing post fails with an AssertionError, and a user with no answer makes
        // getJSONObject throw.
        for (Store.Post p : server.getStore().posts)
            if (p.postId.equals(postId))
                return new JSONObject(p.content.toString()).getJSONObject("action").getJSONObject("responses").getJSONObject(userId);
        throw new AssertionError("no post " + postId);
    }

    private static String latestDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives null when no dialog has been shown, and otherwise the message as a string.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void theComingEventsShowSoonestFirstWithWhoAcceptedOrDeclined() throws Exception {
        openStream();
        // Three events by the second user, each with him attending: a picnic in 48 hours, a hike
        // in 24 hours, and a walk that started 5 hours ago.
        postEvent(bob, bobId, "Picnic", 48);
        String hike = postEvent(bob, bobId, "Hike", 24);
        postEvent(bob, bobId, "Old walk", -5);
        // The registered user declines the hike on the server before the list is opened.
        post("action_response", "{\"session_token\":\"" + dana + "\",\"post_id\":\"" + hike + "\",\"response\":{\"no\":true}}");

        EventsListActivity events = openEvents();
        // Only the two coming events are listed, soonest first: the hike at 24 hours, then the
        // picnic at 48. The hike shows one acceptance from its poster and one refusal from the
        // registered user; the picnic has no refusal.
        assertEquals(2, ((ListView) events.findViewById(R.id.lstEvents)).getAdapter().getCount());
        View first = row(events, R.id.lstEvents, 0);
        assertEquals("Hike", text(first, R.id.lblText));
        assertEquals("1", text(first, R.id.lblAccepted));
        assertEquals("1", text(first, R.id.lblRejected));
        View second = row(events, R.id.lstEvents, 1);
        assertEquals("Picnic", text(second, R.id.lblText));
        assertEquals("0", text(second, R.id.lblRejected));

        first.findViewById(R.id.btnSeeAttendees).performClick();
        ShowAttendeesActivity attendees = startNext(ShowAttendeesActivity.class);
        // The attendees screen lists both users who answered the hike, the poster first.
        assertEquals("Bob", text(row(attendees, R.id.lstPeople, 0), R.id.lblName));
        assertEquals("Dana Levi", text(row(attendees, R.id.lstPeople, 1), R.id.lblName));
    }

    /** The stream's events tool, then the list's create button; returns the intent the list sent. */
    private Intent tapCreateEvent() throws Exception {
        // Sets the events field, which the creation test later uses to hand its result to the
        // list.
        openStream();
        events = openEvents();
        events.findViewById(R.id.btnCreateEvent).performClick();
        // Only the intent is taken; each test builds the create screen from it itself.
        return nextStarted(CreateEventActivity.class);
    }

    @Test
    public void aNewEventIsPostedAndWrittenToTheDevicesCalendar() throws Exception {
        Intent createIntent = tapCreateEvent();
        CreateEventActivity create = Robolectric.buildActivity(CreateEventActivity.class, createIntent).setup().get();
        type(create, R.id.txtSubject, "Picnic");
        type(create, R.id.txtDescription, "Bring food");
        create.findViewById(R.id.btnCreate).performClick();
        // Creation runs asynchronously, so the test polls until the screen is finishing.
        waitUntil("the screen to close", create::isFinishing);

        // The first post in the store is the new event, since openStream posts nothing.
        Store.Post p = server.getStore().posts.get(0);
        JSONObject info = new JSONObject(p.content.toString()).getJSONObject("action").getJSONObject("event_info");
        assertEquals("Picnic", info.getString("subject"));
        assertEquals("Bring food", info.getString("description"));
        assertEquals("Picnic", calendar.events.values().iterator().next().getAsString("title"));
        // The server holds the start in seconds and the calendar holds it in milliseconds, hence
        // the factor of 1000.
        assertEquals(info.getLong("starts") * 1000, (long) calendar.events.values().iterator().next().getAsLong("dtstart"));
        // The app's own event database must link the post id to exactly one calendar entry.
        CalendarEventsDB db = new CalendarEventsDB(app).open();
        Cursor link = db.fetchEventEntryByPostId(p.postId);
        assertEquals(1, link.getCount());
        link.close();
        db.close();

        // Handing RESULT_OK to the list makes it show the new event as its first row.
        shadowOf(events).receiveResult(createIntent, Activity.RESULT_OK, null);
        assertEquals("Picnic", text(row(events, R.id.lstEvents, 0), R.id.lblText));
    }

    @Test
    public void anEmptySubjectOrAnEndBeforeTheStartIsRefusedAndTheServersRefusalIsShown() throws Exception {
        // With nothing typed, the subject check refuses locally with its own dialog.
        CreateEventActivity create = Robolectric.buildActivity(CreateEventActivity.class, tapCreateEvent()).setup().get();
        create.findViewById(R.id.btnCreate).performClick();
        assertEquals(create.getString(R.string.please_enter_event_subject), dialogMessage());

        // The registered user leaves the group on the server, so the next attempt passes the local
        // checks and is refused by the server.
        post("group_leave", "{\"session_token\":\"" + dana + "\",\"group_id\":\"" + group.groupId + "\"}");
        type(create, R.id.txtSubject, "Picnic");
        create.findViewById(R.id.btnCreate).performClick();
        // The server's refusal arrives asynchronously, so the test polls the latest dialog for its
        // text.
        waitUntil("the server's message", () -> "no such group or user".equals(latestDialog()));
        assertTrue(server.getStore().posts.isEmpty());

        // the start moved two days on, past the default end an hour from now
        create.findViewById(R.id.btnStartDate).performClick();
        // Tapping the start date opens a date picker, which is the newest dialog at that moment.
        DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 2);
        date.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the date opens a time picker, seen as soon as the newest dialog is no longer
        // the date picker.
        waitUntil("the time picker", () -> ShadowAlertDialog.getLatestAlertDialog() != date);
        AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the time picker posted to the main thread, so the new start is in place
        // before create is tapped.
        ShadowLooper.idleMainLooper();
        create.findViewById(R.id.btnCreate).performClick();
        // The refusal is read from a dialog newer than the time picker, so the picker is not
        // mistaken for it.
        assertEquals(create.getString(R.string.event_ends_before_it_starts), dialogMessageAfter(time));
    }

    @Test
    public void aMemberAcceptsThenDeclinesAndTheAuthorCancels() throws Exception {
        openStream();
        String hike = postEvent(bob, bobId, "Hike", 24);
        EventsListActivity events = openEvents();

        row(events, R.id.lstEvents, 0).findViewById(R.id.btnViewEvent).performClick();
        ViewEventActivity view = startNext(ViewEventActivity.class);
        assertEquals("Hike", ((TextView) view.findViewById(R.id.txtSubject)).getText().toString());
        // The cancel section is hidden because the viewer did not post this event.
        assertEquals(View.GONE, view.findViewById(R.id.relCancelEvent).getVisibility());
        view.findViewById(R.id.btnAccept).performClick();
        waitUntil("the screen to close", view::isFinishing);
        String danaId = Preferences.getStringPref(app, "userId", "");
        // Accepting records "yes" for the registered user on the server and writes the hike into
        // the device's calendar.
        assertTrue(answer(hike, danaId).getBoolean("yes"));
        assertEquals("Hike", calendar.events.values().iterator().next().getAsString("title"));

        row(events, R.id.lstEvents, 0).findViewById(R.id.btnViewEvent).performClick();
        view = startNext(ViewEventActivity.class);
        view.findViewById(R.id.btnReject).performClick();
        waitUntil("the screen to close", view::isFinishing);
        // Declining replaces the answer with "no" and removes the hike from the calendar again.
        assertTrue(answer(hike, danaId).getBoolean("no"));
        assertTrue(calendar.events.isEmpty());

        // Dana's own event: she may only cancel it; Bob is told, and it leaves the list.
        postEvent(dana, danaId, "Picnic", 2);
        // The list is opened again so it loads the new event; the picnic, 2 hours away, sorts
        // before the hike at 24 hours.
        events = openEvents();
        row(events, R.id.lstEvents, 0).findViewById(R.id.btnViewEvent).performClick();
        view = startNext(ViewEventActivity.class);
        // On the viewer's own event the accept and reject buttons are hidden.
        assertEquals(View.GONE, view.findViewById(R.id.linAcceptReject).getVisibility());
        view.findViewById(R.id.btnCancelEvent).performClick();
        waitUntil("the screen to close", view::isFinishing);
        List<JsonObject> bobsRecords = server.getStore().inbox.get(bobId);
        // The second user's first inbox record on the server is the cancel notice, carrying the
        // event's subject.
        assertEquals("event_cancel", bobsRecords.get(0).getAsJsonObject("content").get("type").getAsString());
        assertEquals("Picnic", bobsRecords.get(0).getAsJsonObject("content").get("subject").getAsString());
        EventsListActivity after = openEvents();
        // The cancelled picnic is gone and only the hike is left.
        assertEquals(1, ((ListView) after.findViewById(R.id.lstEvents)).getAdapter().getCount());
        assertEquals("Hike", text(row(after, R.id.lstEvents, 0), R.id.lblText));
    }

    @Test
    public void sharedFilesArePinnedUnpinnedAndOpened() throws Exception {
        openStream();
        // The file's bytes are sent Base64-encoded as the attachment's body.
        String body = Base64.getEncoder().encodeToString("Trail notes".getBytes(StandardCharsets.UTF_8));
        // One post carries a link attachment and a later post carries a PDF file.
        post("post_send", "{\"session_token\":\"" + bob + "\",\"to_id\":\"" + group.groupId + "\",\"content\":{\"text\":\"Map\","
                + "\"attachments\":[{\"name\":\"Trail map\",\"link_url\":\"https://maps.example/trail\"}]}}");
        post("post_send", "{\"session_token\":\"" + bob + "\",\"to_id\":\"" + group.groupId + "\",\"content\":{\"text\":\"Notes\","
                + "\"attachments\":[{\"name\":\"notes.pdf\",\"mime_type\":\"application/pdf\",\"body\":\"" + body + "\"}]}}");

        stream.findViewById(R.id.btnToolShared).performClick();
        SharedFilesActivity files = startNext(SharedFilesActivity.class);
        ListView list = files.findViewById(R.id.lstFiles);
        // Moves the main looper's clock on by 300 ms so work posted with a delay up to that length
        // can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitUntil("the files", () -> list.getAdapter().getCount() == 2);
        // The later post's file is row 0 and the link is row 1.
        View notes = row(files, R.id.lstFiles, 0);
        assertEquals("notes.pdf", text(notes, R.id.lblFileName));
        assertEquals("Bob", text(notes, R.id.lblName));
        // Finds the server's document for the PDF so its pinned state can be read directly.
        Store.Doc doc = server.getStore().docs.values().stream()
                .filter(d -> d.attachment.get("name").getAsString().equals("notes.pdf")).findFirst().get();

        notes.findViewById(R.id.btnPin).performClick();
        // Pinning must mark the document important on the server and switch the first row's pin to
        // the on drawable.
        waitUntil("the pin", () -> doc.important && pin(files) == R.drawable.xml_pin_on);
        // The row is fetched anew, since the earlier row view does not change when the data does.
        row(files, R.id.lstFiles, 0).findViewById(R.id.btnPin).performClick();
        waitUntil("no pin", () -> !doc.important && pin(files) == R.drawable.xml_pin_off);

        row(files, R.id.lstFiles, 1).findViewById(R.id.relMidFrame).performClick();
        // The link opens the in-app web screen with the link URL in its "Url" extra.
        assertEquals("https://maps.example/trail", nextStarted(WebScreenActivity.class).getStringExtra("Url"));
        row(files, R.id.lstFiles, 0).findViewById(R.id.relMidFrame).performClick();
        // The file opens through a view intent whose type is the attachment's MIME type and whose
        // data is a local file holding the decoded text.
        Intent viewer = nextStarted(Intent.ACTION_VIEW);
        assertEquals("application/pdf", viewer.getType());
        assertEquals("Trail notes", new String(Files.readAllBytes(new File(viewer.getData().getPath()).toPath()), StandardCharsets.UTF_8));
    }

    private static int pin(Activity files) {
        // Returns the resource id that the first row's pin background was made from, to tell the
        // on drawable from the off one.
        return shadowOf(row(files, R.id.lstFiles, 0).findViewById(R.id.btnPin).getBackground()).getCreatedFromResId();
    }
}
