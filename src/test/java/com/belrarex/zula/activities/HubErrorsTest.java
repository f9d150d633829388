package com.belrarex.zula.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.belrarex.zula.AppTest;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.login.ForcedUpdateActivity;
import com.belrarex.zula.server.StandInServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicInteger;

/** The hub when the server fails it. The app keeps the last group list in memory for its process: the test without one runs first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HubErrorsTest extends AppTest {

    /**
     * Only INVISIBLE counts as stopped; a GONE or VISIBLE indicator both read as still running.
     */
    private static boolean spinnerOff(HubActivity hub) {
        return hub.findViewById(R.id.actInd).getVisibility() == View.INVISIBLE;
    }

    @Test
    public void a_aFailedGroupListWithNoStoredCopyEndsTheSpinnerOnTheNoGroupsText() {
        // Every group_list call answers with HTTP 500 from here on, so the hub gets no reply to
        // show and must fall back to the no-groups text.
        server.on("group_list", call -> { throw new StandInServer.Fail(500, "down"); });
        HubActivity hub = Robolectric.buildActivity(HubActivity.class, registerThroughTheApp()).setup().get();
        waitUntil("the spinner to stop", () -> spinnerOff(hub));
        assertEquals(View.VISIBLE, hub.findViewById(R.id.textNoZulas).getVisibility());
    }

    @Test
    public void b_aSettingThatCannotReachTheServerEndsTheSpinnerWithTheNetworkError() {
        HubActivity hub = Robolectric.buildActivity(HubActivity.class, registerThroughTheApp()).setup().get();
        waitUntil("the groups", () -> spinnerOff(hub));
        // Unlike the Fail replies in the other tests, this handler throws a plain exception, and
        // the dialog expected for it is the generic network error message.
        server.on("user_change", call -> { throw new IllegalStateException("connection dropped"); });
        hub.findViewById(R.id.btnProfileTab).performClick();
        hub.findViewById(R.id.pnSwitch).findViewById(R.id.switchButton).performClick();
        assertEquals(hub.getString(R.string.network_error_message), dialogMessage());
        // Checked without waiting: by the time the dialog text has been read, the spinner must
        // already be hidden.
        assertTrue(spinnerOff(hub));
    }

    @Test
    public void c_theHubAsksForTheVersionCheckOnceForItsTwoGroupQueries() {
        // The version reply set here is what leads to the ForcedUpdateActivity prompt that is
        // counted below.
        server.setLatestVersion("1.1", true, "");
        AtomicInteger groupQueries = new AtomicInteger();
        server.on("group_list", call -> {
            groupQueries.incrementAndGet();
            JsonObject reply = new JsonObject();
            reply.add("groups", new JsonArray());
            reply.addProperty("unread_count", 0);
            return reply;
        });
        Robolectric.buildActivity(HubActivity.class, registerThroughTheApp()).setup();
        // The hub sends the group query twice on start, and the prompts are counted only after
        // both queries have come back.
        waitUntil("both group queries", () -> groupQueries.get() == 2);

        int prompts = 0;
        // getNextStartedActivity pops one intent per call and returns null once the queue is
        // empty, so the loop drains every started activity and counts only the
        // ForcedUpdateActivity ones; a version check per query would give 2.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; )
            prompts += started.getComponent().getClassName().equals(ForcedUpdateActivity.class.getName()) ? 1 : 0;
        assertEquals(1, prompts);
    }
}
