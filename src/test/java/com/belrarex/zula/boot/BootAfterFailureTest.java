package com.belrarex.zula.boot;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.activities.HubActivity;
import com.belrarex.zula.activities.login.LandingActivity;
import com.belrarex.zula.server.StandInServer;
import com.belrarex.zula.server.Store;
import com.belrarex.zula.services.BootService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

/** A boot whose session stage failed does not keep the next boot in the process from starting the session. */
public class BootAfterFailureTest extends BootTest {

    @Test
    public void theBootAfterOneWhoseSessionFailedStartsTheSessionAndLogsInToVoip() throws Exception {
        // what an earlier run of the app left: an account and its session, stored
        String token = post("user_signup", "{\"login_name\":\"dana@example.com\",\"password\":\"secret123\",\"real_name\":\"Dana Levi\"}").getString("token");
        String session = post("session_start", "{\"user\":{\"token\":\"" + token + "\"}}").getString("session_token");
        Preferences.setIntPref(app, "lastLoggedAs", 2);
        Preferences.setStringPref(app, "userToken", token);
        Preferences.setStringPref(app, "sessionToken", session);

        int port = server.getPort();
        server.stop();
        Robolectric.buildActivity(LandingActivity.class).setup();
        runBootService();
        awaitBootReport(BootService.CATASTROPHE);

        // opened again while the server is still away (each start ends at the hub); it is back when the boot service runs
        Robolectric.buildActivity(LandingActivity.class).setup();
        nextStarted(HubActivity.class);
        nextStarted(HubActivity.class);
        Thread.sleep(500); // the second start's own session requests end, failing
        server = new StandInServer(port, new File(folder.getRoot(), "server.json"));
        server.start();
        runBootService();
        awaitBootReport(BootService.ACTIONS_FOR_APP_BOOT_COMPLETE);
        Store.User user = server.getStore().users.values().iterator().next();
        waitUntil("the VoIP login", () -> user.c2callId != null);
    }
}
