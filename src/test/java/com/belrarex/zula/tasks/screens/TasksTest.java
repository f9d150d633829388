/*
 * Drives the task screens with the tasks feature flag on, against a group whose second member has
 * his own session for posting. Setup ends by tapping the group's tile on the hub. Each test then
 * opens the stream, goes through the tasks tool to the list, and works with the info, editor and
 * names-picker screens. Robolectric does not pass results between these screens, so the tests hand
 * each result back with receiveResult, using the intent kept in started. Tasks made on another
 * device are put straight into the server store with task().
 */
package com.belrarex.zula.tasks.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarex.zula.AppTest;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.HubActivity;
import com.belrarex.zula.activities.streams.StreamActivity;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.members.MembersFetcher;
import com.belrarex.zula.server.Store;
import com.google.gson.JsonParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.GregorianCalendar;

/** Tasks, with the tasks flag on: Dana's group "Hikers" has Eli too. */
public class TasksTest extends AppTest {

    private Store.Group group;
    private String dana, eli, eliSession;
    /**
     * The list screen's controller is kept so later steps can pause and resume it to force a
     * reload.
     */
    private ActivityController<TaskListActivity> listController;
    /**
     * Intent of the last screen started for a result. It is overwritten by every startedForResult
     * call, so a result must be handed back before the next one starts.
     */
    private Intent started;

    @Before
    public void groupOfDanaAndEli() throws Exception {
        // Definitions.features is static, so the flag outlives this test; flagOff turns it off
        // again so later tests in the same run don't see it on.
        Definitions.features.tasks = true;
        Intent hubIntent = registerThroughTheApp();
        JSONObject request = new JSONObject().put("session_token", Preferences.getStringPref(app, "sessionToken", ""))
                .put("group_name", "Hikers");
        group = server.getStore().groups.get(post("group_create", request.toString()).getString("group_id"));
        String eliToken = post("user_signup", "{\"login_name\":\"eli@example.com\",\"password\":\"secret123\",\"real_name\":\"Eli\"}").getString("token");
        eliSession = post("session_start", "{\"user\":{\"token\":\"" + eliToken + "\"}}").getString("session_token");
        dana = Preferences.getStringPref(app, "userId", "");
        eli = server.getStore().userByLogin("eli@example.com").userId;
        group.members.add(eli);
        HubActivity hub = Robolectric.buildActivity(HubActivity.class, hubIntent).setup().get();
        GridView grid = hub.findViewById(R.id.myZulasGrid);
        waitUntil("the group's tile", () -> grid.getChildCount() == 1);
        // Touch mode is set before the tile is clicked, as a finger tap would leave it.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // Taps the only tile; this starts the stream screen that openTaskList and the post test
        // pick up with startNext.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
    }

    @After
    public void flagOff() {
        Definitions.features.tasks = false;
    }

    /** A task of the group, made on another device. */
    private Store.Task task(String creator, String subject, String doers, long due) {
        Store.Task t = new Store.Task();
        // A fixed id means a second call would replace the first task in the store's map, so each
        // test stores at most one such task.
        t.taskId = "t1";
        t.groupId = group.groupId;
        t.creatorId = creator;
        t.subject = subject;
        // A null doers string stays null instead of being parsed; aTaskWithNoDoersOpens relies on
        // this.
        t.doers = doers == null ? null : JsonParser.parseString(doers).getAsJsonArray();
        t.dueTime = due;
        server.getStore().tasks.put(t.taskId, t);
        return t;
    }

    /** Opens the stream, taps the tasks tool and waits for the list with the given number of rows. */
    private ListView openTaskList(int rows) {
        StreamActivity stream = startNext(StreamActivity.class);
        TextView label = stream.findViewById(R.id.lblToolFeature);
        // The button alone is not enough: the wait also needs the tool label to read "Tasks"
        // before clicking.
        waitUntil("the tasks tool", () -> stream.findViewById(R.id.btnToolFeature).isEnabled() && "Tasks".equals(label.getText().toString()));
        stream.findViewById(R.id.btnToolFeature).performClick();
        listController = Robolectric.buildActivity(TaskListActivity.class, nextStarted(TaskListActivity.class)).setup();
        return waitForRows(rows);
    }

    private ListView waitForRows(int rows) {
        ListView list = listController.get().findViewById(R.id.task_list);
        // The adapter is null until the list is first filled, so it is checked before its count.
        waitUntil(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows);
        return list;
    }

    private TaskInfoActivity tapRow(ListView list, int position) {
        // Builds the row view with no recycled view and passes the position as the row id too.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return Robolectric.buildActivity(TaskInfoActivity.class, nextStarted(TaskInfoActivity.class)).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Builds the screen that the caller started for a result; its intent is kept in started. */
    private <T extends Activity> T startedForResult(Activity caller, Class<T> expected) {
        // Throws if nothing was started for a result; the intent is kept so receiveResult can be
        // matched to it.
        started = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(expected, started).setup().get();
    }

    private TaskEditorActivity edit(TaskInfoActivity info) {
        info.findViewById(R.id.edit_button).performClick();
        return startedForResult(info, TaskEditorActivity.class);
    }

    @Test
    public void danaMakesATaskForEliWithADueDateAndSeesItInTheList() {
        ListView list = openTaskList(2);
        listController.get().findViewById(R.id.btnAdd).performClick();
        TaskEditorActivity editor = Robolectric.buildActivity(TaskEditorActivity.class, nextStarted(TaskEditorActivity.class)).setup().get();
        type(editor, R.id.task_title_content, "Buy maps");
        type(editor, R.id.task_description_content, "For the north trail");

        editor.findViewById(R.id.task_added_for_content).performClick();
        NamesPicker picker = startedForResult(editor, NamesPicker.class);
        ListView members = picker.findViewById(R.id.user_list);
        waitUntil("the members", () -> members.getAdapter() != null && members.getAdapter().getCount() == 2);
        // The two members' order is not fixed, so the row whose member is named Eli is chosen.
        int at = "Eli".equals(((MembersFetcher.Member) members.getAdapter().getItem(0)).getName()) ? 0 : 1;
        members.performItemClick(members.getAdapter().getView(at, null, members), at, at);
        // Hands the picker's result back to the editor by hand, as the system would when the
        // picker finishes.
        shadowOf(editor).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Eli", text(editor, R.id.task_added_for_content));

        editor.findViewById(R.id.task_due_content).performClick();
        ((DatePicker) editor.findViewById(R.id.date_picker)).updateDate(2027, 0, 15);
        // Clicking the focus trap writes the picked date into the due field, shown in the device's
        // short date format.
        editor.findViewById(R.id.task_date_picker_focus_lost_trap).performClick();
        String due = DateFormat.getDateFormat(editor).format(new GregorianCalendar(2027, 0, 15).getTime());
        assertEquals(due, text(editor, R.id.task_due_content));
        editor.findViewById(R.id.done_button).performClick();

        waitUntil("the task on the server", () -> server.getStore().tasks.size() == 1);
        Store.Task t = server.getStore().tasks.values().iterator().next();
        assertEquals("Buy maps", t.subject);
        assertEquals("For the north trail", t.description);
        assertEquals(eli, t.doers.get(0).getAsJsonObject().get("user_id").getAsString());
        // The server keeps due times in whole seconds: the local midnight of 15 January 2027 in
        // milliseconds, divided by 1000.
        assertEquals(new GregorianCalendar(2027, 0, 15).getTimeInMillis() / 1000, t.dueTime);
        assertEquals(dana, t.creatorId);

        // Pausing and resuming makes the list reload; the new task then shows as a third row, at
        // position 2.
        listController.pause().resume();
        waitForRows(3);
        TaskInfoActivity info = tapRow(list, 2);
        assertEquals("Buy maps", text(info, R.id.task_title_content));
        assertEquals("Eli", text(info, R.id.task_added_for_content));
        assertEquals(due, text(info, R.id.task_due_content));
    }

    @Test
    public void doerStartsTheTaskAndItsDueDateStays() {
        long due = new GregorianCalendar(2027, 0, 15).getTimeInMillis() / 1000;
        Store.Task t = task(eli, "Buy maps", "[{\"user_id\":\"" + dana + "\",\"name\":\"Dana Levi\"}]", due);
        // Here the task's doer is the signed-in user and its row is 1, not 2 as in the other
        // one-task tests.
        TaskEditorActivity editor = edit(tapRow(openTaskList(3), 1));

        editor.findViewById(R.id.task_progress_in_progress_button).performClick();
        waitUntil("the task started", () -> "in_progress".equals(t.status));
        // Changing the status must send the stored due time back unchanged.
        assertEquals(due, t.dueTime);
    }

    @Test
    public void authorRenamesThenDeletesTheTask() {
        Store.Task t = task(dana, "Buy maps", "[{\"user_id\":\"" + eli + "\",\"name\":\"Eli\"}]", 0);
        TaskInfoActivity info = tapRow(openTaskList(3), 2);
        TaskEditorActivity editor = edit(info);
        type(editor, R.id.task_title_content, "Buy two maps");
        editor.findViewById(R.id.done_button).performClick();
        // Done closes the editor, so waiting for it to finish comes before reading the saved
        // subject.
        waitUntil("the editor to close", editor::isFinishing);
        assertEquals("Buy two maps", t.subject);
        // Without this result the info screen would still show the old title.
        shadowOf(info).receiveResult(started, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("Buy two maps", text(info, R.id.task_title_content));

        TaskEditorActivity deleting = edit(info);
        deleting.findViewById(R.id.task_delete_button).performClick();
        waitUntil("the editor to close", deleting::isFinishing);
        assertNull(server.getStore().tasks.get(t.taskId));
        Intent back = nextStarted(TaskListActivity.class);
        // Masks the flags so other flags on the intent don't matter; only CLEAR_TOP has to be set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    @Test
    public void aTaskWithNoDoersOpens() {
        task(eli, "Buy maps", null, 0);
        TaskInfoActivity info = tapRow(openTaskList(3), 2);
        assertFalse(info.isFinishing());
        assertEquals("Buy maps", text(info, R.id.task_title_content));
        // A task without doers opens with an empty doer field rather than closing the screen.
        assertEquals("", text(info, R.id.task_added_for_content));
    }

    @Test
    public void aTaskWithNoTitleIsNotSavedUntilOneIsTyped() {
        openTaskList(2);
        listController.get().findViewById(R.id.btnAdd).performClick();
        TaskEditorActivity editor = Robolectric.buildActivity(TaskEditorActivity.class, nextStarted(TaskEditorActivity.class)).setup().get();
        editor.findViewById(R.id.done_button).performClick();
        // The refusal shows a dialog and sends nothing to the server.
        assertEquals("Can't save task", dialogMessage());
        assertEquals(0, server.getStore().tasks.size());

        // The button stays clickable after the refusal, so typing a title and tapping again saves.
        assertTrue(editor.findViewById(R.id.done_button).isClickable());
        type(editor, R.id.task_title_content, "Buy maps");
        editor.findViewById(R.id.done_button).performClick();
        waitUntil("the task on the server", () -> server.getStore().tasks.size() == 1);
    }

    @Test
    public void aLongPressOnEliPostMakesATaskForEli() throws Exception {
        // Sent with the other member's session, so the post's sender is him and the new task goes
        // to him.
        post("post_send", "{\"session_token\":\"" + eliSession + "\",\"to_id\":\"" + group.groupId + "\",\"content\":{\"text\":\"Who brings the tent?\"}}");
        StreamActivity stream = startNext(StreamActivity.class);
        ListView posts = stream.findViewById(R.id.streamListView);
        waitUntil("the post", () -> posts.getChildCount() > 0);

        posts.getChildAt(0).performLongClick();
        waitUntil("the menu", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Finds the "new task" entry by its title rather than its position in the menu.
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (stream.getString(R.string.new_task).equals(String.valueOf(((MenuItem) menu.getAdapter().getItem(i)).getTitle())))
                menu.clickOnItem(i);
        TaskEditorActivity editor = startNext(TaskEditorActivity.class);
        // The doer field comes filled with the post's sender.
        assertEquals("Eli", text(editor, R.id.task_added_for_content));
        type(editor, R.id.task_title_content, "Bring the tent");
        editor.findViewById(R.id.done_button).performClick();

        waitUntil("the task on the server", () -> server.getStore().tasks.size() == 1);
        Store.Task t = server.getStore().tasks.values().iterator().next();
        assertEquals(eli, t.doers.get(0).getAsJsonObject().get("user_id").getAsString());
        assertEquals(group.groupId, t.groupId);
    }
}
