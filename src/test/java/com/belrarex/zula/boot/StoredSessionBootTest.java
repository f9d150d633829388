package com.belrarex.zula.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belrarex.zula.R;
import com.belrarex.zula.activities.HubActivity;
import com.belrarex.zula.activities.login.LandingActivity;
import com.belrarex.zula.model.data_keeper.DataKeeper;
import com.belrarex.zula.server.Store;
import com.belrarex.zula.services.BootService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Starting again with a stored session: the busy screen, the hub, and the background boot to its end. */
public class StoredSessionBootTest extends BootTest {

    @Test
    public void aStoredSessionGoesThroughTheBusyScreenToTheHubAndTheBootRunsToItsEnd() {
        registerThroughTheApp();
        // the registration's own boot is left unrun: the app is started again
        shadowOf(app).clearStartedServices();

        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        assertNotNull(landing.findViewById(R.id.hourglassImage));
        assertNull(landing.findViewById(R.id.newAccountButton));
        runBootService();
        awaitBootReport(BootService.ACTIONS_FOR_APP_BOOT_COMPLETE);
        Store.User user = server.getStore().users.values().iterator().next();
        waitUntil("the VoIP login", () -> user.c2callId != null);

        int hubs = 0;
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            hubs += started.getComponent().getClassName().equals(HubActivity.class.getName()) ? 1 : 0;
        }
        assertEquals(1, hubs);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(user.regId);
        // the user's details are fetched on their own; the boot's end doesn't wait for them
        waitUntil("the user's details", () -> DataKeeper.getInstance().load("UserDetails") != null);
        assertNotNull(DataKeeper.getInstance().load("GroupList"));
    }
}
