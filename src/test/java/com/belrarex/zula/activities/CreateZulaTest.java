/*
 * Checks the group-creation screen reached from the hub's create button. A filled-in form creates
 * the group on the test server, and the hub, once it is handed the screen's result, opens the new
 * group's stream. An empty name is refused with a dialog and nothing is stored. Activity results
 * are passed between screens by hand, and the first test waits for the screen's background work to
 * end before it goes on.
 */
package com.belrarex.zula.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageButton;

import com.belrarex.zula.AppTest;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.streams.StreamActivity;
import com.belrarex.zula.server.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class CreateZulaTest extends AppTest {

    /**
     * Kept in a field so the first test can later hand the create screen's result to the same hub
     * and resume it.
     */
    private ActivityController<HubActivity> hub;

    /** Dana taps the hub's create button. */
    private CreateZulaActivity openCreateScreen() {
        // The intent returned by registration starts the hub; setup takes it through create, start
        // and resume.
        hub = Robolectric.buildActivity(HubActivity.class, registerThroughTheApp()).setup();
        hub.get().findViewById(R.id.btnCreateZula).performClick();
        CreateZulaActivity screen = startNext(CreateZulaActivity.class);
        // The hub is paused while the create screen is on top, and the first test resumes it only
        // after it has been given the result.
        hub.pause();
        return screen;
    }

    /** True while a thread still runs the screen's code, e.g. one of the shared pool's threads. */
    private static boolean screenThreadAlive() {
        // Scans the stack of every live thread for a frame whose class name starts with the
        // screen's class name, so nested and anonymous classes of the screen count as well.
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(CreateZulaActivity.class.getName())));
    }

    @Test
    public void aGroupIsCreatedWithAStockPhotoAndTheHubOpensIt() throws Exception {
        CreateZulaActivity screen = openCreateScreen();
        ImageButton photo = screen.findViewById(R.id.peopleAvatarButton);
        // Polls until the avatar button's drawable comes from some resource other than no_image,
        // which shows that a stock photo has replaced the empty picture.
        waitUntil("a stock photo", () -> shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.no_image);

        type(screen, R.id.txtZulaName, "Design team");
        type(screen, R.id.txtZulaMission, "We draw");
        screen.findViewById(R.id.btnCreateZula).performClick();
        // Creation finishes asynchronously, so the test polls until the screen is finishing before
        // it reads the result.
        waitUntil("the screen to close", screen::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String groupId = shadowOf(screen).getResultIntent().getStringExtra(CreateZulaActivity.CREATED_GROUP_ID_EXTRA);
        Store.Group group = server.getStore().groups.get(groupId);
        assertEquals("Design team", group.name);
        assertEquals("We draw", group.description);
        // The expected mail name is the group name lowercased with its space turned into a dot:
        // "Design team" becomes "design.team".
        assertEquals("design.team", group.mailName);
        assertNotNull(group.photo);
        // Waits until no thread still runs the screen's code, so the background job cannot go on
        // into the rest of the test.
        waitUntil("the create job's thread to end", () -> !screenThreadAlive());

        // The result is delivered to the hub by hand, matched through an intent for the create
        // screen, with the code and data the screen set.
        shadowOf(hub.get()).receiveResult(new Intent(hub.get(), CreateZulaActivity.class),
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        hub.resume();
        Intent stream = nextStarted(StreamActivity.class);
        // The stream is opened with the group as JSON in its "zulaRec" extra, whose group_id must
        // be the id the create screen returned.
        assertEquals(groupId, new JSONObject(stream.getStringExtra("zulaRec")).getString("group_id"));
    }

    @Test
    public void anEmptyNameIsRefused() {
        CreateZulaActivity screen = openCreateScreen();
        // The create button is tapped with no name typed.
        screen.findViewById(R.id.btnCreateZula).performClick();

        assertEquals(screen.getString(R.string.please_enter_space_name), dialogMessage());
        assertFalse(screen.isFinishing());
        // The refusal happens before any group reaches the server's store.
        assertTrue(server.getStore().groups.isEmpty());
    }
}
