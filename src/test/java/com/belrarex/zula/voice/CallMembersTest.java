/*
 * Opens the call-members screen from the group stream with both users listed as call participants
 * on the server. The test then changes that participant set and moves the main looper's clock
 * three seconds at a time to run each refresh. One test checks that the list shrinks and that the
 * screen finishes with RESULT_OK once nobody is left in the call. The other checks that request
 * threads end, that no refresh closes the screen while it is paused, and that resuming brings
 * polling back.
 */
package com.belrarex.zula.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarex.zula.R;
import com.belrarex.zula.activities.CallMembersActivity;
import com.belrarex.zula.server.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Who is in the Hikers' conference call, from the stream's members button, refreshed every 3 s while open. */
public class CallMembersTest extends VoiceTest {

    private Store.Group group;
    private ActivityController<CallMembersActivity> controller;
    private ListView list;

    private void openCallMembers() throws Exception {
        hubIntent = registerThroughTheApp();
        dana = server.getStore().userByLogin("dana@example.com");
        post("user_signup", "{\"login_name\":\"ben@example.com\",\"password\":\"secret123\",\"real_name\":\"Ben Cohen\"}");
        Store.User ben = server.getStore().userByLogin("ben@example.com");
        group = hikers(ben);
        // Both users are in the call, so the first load has two rows; the first test expects
        // Dana's row before Ben's.
        group.callParticipants.addAll(Arrays.asList(dana.userId, ben.userId));
        openStream().findViewById(R.id.btnMembers).performClick();
        controller = Robolectric.buildActivity(CallMembersActivity.class, nextStarted(CallMembersActivity.class)).setup();
        list = controller.get().findViewById(R.id.lstPeople);
        // Returns only after the first load has finished, so every test starts from two listed
        // participants.
        waitUntil("the participants", () -> list.getAdapter().getCount() == 2);
    }

    private String name(int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.lblName)).getText().toString();
    }

    /**
     * Each idle of three seconds runs the refresh steps due within that time on the main looper.
     */
    private static void threeSecondsPass() {
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
    }

    /**
     * Counts live threads that have a frame of CallMembersActivity, or of any class whose name
     * starts with it, in their stack. These are the screen's own requests in flight.
     */
    private static long requestThreads() {
        return Thread.getAllStackTraces().entrySet().stream().filter(t -> t.getKey().isAlive()
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith(CallMembersActivity.class.getName()))).count();
    }

    @Test
    public void theListFollowsTheCallAndClosesWhenItEnds() throws Exception {
        openCallMembers();
        assertEquals(controller.get().getString(R.string.call_participants), text(controller.get(), R.id.lblTitle));
        assertEquals("Dana Levi", name(0));
        assertEquals("Ben Cohen", name(1));

        group.callParticipants.remove(dana.userId);
        threeSecondsPass();
        waitUntil("the list to refresh", () -> list.getAdapter().getCount() == 1);
        assertEquals("Ben Cohen", name(0));

        group.callParticipants.clear();
        threeSecondsPass();
        waitUntil("the screen to close", () -> controller.get().isFinishing());
        // An empty call closes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void pollingStopsWhenTheScreenIsAwayAndLeavesNoThreads() throws Exception {
        openCallMembers();
        threeSecondsPass();
        threeSecondsPass();
        // Two ticks, then a wait for no request thread, so the paused check below doesn't race a
        // request still running.
        waitUntil("the requests to end", () -> requestThreads() == 0);

        controller.pause();
        group.callParticipants.clear();
        threeSecondsPass();
        // The pause gives any request that the tick did start time to end and post its result,
        // which this idle then runs, before asserting the screen is still open.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertFalse(controller.get().isFinishing());
        controller.resume();
        // Resuming restarts polling; the empty call then closes the screen.
        waitUntil("the screen to close", () -> controller.get().isFinishing());
    }
}
