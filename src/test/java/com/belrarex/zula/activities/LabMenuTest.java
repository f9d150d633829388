/*
 * Tests the lab menu that the hub's profile page offers while the lab flag is set. openTheLabMenu
 * turns the flag on, registers through the app, opens the profile tab and follows the lab button
 * into PrivilegedMenuActivity. The tests then drive the menu by row text through tap and check the
 * effects in shared preferences, in the screen LandingActivity routes to, in the server's session
 * store, in Definitions.BASE_URL, and in the mail chooser intent. The flag is a static field, so
 * labOff clears it after every test.
 */
package com.belrarex.zula.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belrarex.zula.AppTest;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.login.LandingActivity;
import com.belrarex.zula.activities.login.LoginVerificationActivity;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.utils.SystemUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

/** The lab menu, shown on the hub's profile page when the lab flag is on. */
public class LabMenuTest extends AppTest {

    @After
    public void labOff() {
        // The flag is static and outlives the test, so leaving it on would show the lab zone in
        // every later test of the run.
        Definitions.DebugFeatures.labEnabled = false;
    }

    /** Taps the menu row that shows the given text. */
    public static void tap(PrivilegedMenuActivity menu, String item) {
        // Tap is public and static, so other tests can drive the same menu with it.
        ListView list = menu.findViewById(R.id.privilegedMenu);
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is rebuilt from the adapter with no view to recycle, and is cast to
            // TextView, so every row of this menu must be a bare TextView. The match is exact,
            // case included.
            if (((TextView) list.getAdapter().getView(i, null, list)).getText().toString().equals(item)) {
                // The click goes by position and carries no view, which is enough for a listener
                // that reads only the position.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // This is reached only when no row's text equals the item, so a renamed row fails the test
        // here with its name.
        throw new AssertionError("no row " + item);
    }

    private PrivilegedMenuActivity openTheLabMenu() {
        // The flag is set before the hub is built, and the next assertion proves the privileged
        // zone came out visible.
        Definitions.DebugFeatures.labEnabled = true;
        HubActivity hub = Robolectric.buildActivity(HubActivity.class, registerThroughTheApp()).setup().get();
        hub.findViewById(R.id.btnProfileTab).performClick();
        assertEquals(View.VISIBLE, hub.findViewById(R.id.privilegedZone).getVisibility());
        hub.findViewById(R.id.labButton).performClick();
        return startNext(PrivilegedMenuActivity.class);
    }

    @Test
    public void theLabMenuSwitchesSpeechTheNagAndTheServerAndEndsTheSession() throws Exception {
        PrivilegedMenuActivity menu = openTheLabMenu();
        tap(menu, "Enable Speech");
        // Each default is the opposite of the expected value, so a preference that was never
        // written fails the check instead of passing by chance.
        assertTrue(Preferences.getBooleanPref(app, "SpeechEnabled", false));
        tap(menu, "Disable Speech");
        assertFalse(Preferences.getBooleanPref(app, "SpeechEnabled", true));

        tap(menu, "Nag for verification");
        // Each new LandingActivity shows where the nag setting routes a signed-in user: to
        // verification while it is on, to the hub once it is off.
        Robolectric.buildActivity(LandingActivity.class).setup();
        nextStarted(LoginVerificationActivity.class);
        tap(menu, "Don't Nag for verification");
        Robolectric.buildActivity(LandingActivity.class).setup();
        nextStarted(HubActivity.class);

        // The token is read before it is expired, so the server's session map can be checked for
        // it afterwards.
        String session = Preferences.getStringPref(app, "sessionToken", "");
        tap(menu, "Expire Session Token");
        TextActivity reply = startNext(TextActivity.class);
        // The reply text is dug out as the first child of the ScrollView that is the first child
        // of the content root, so this depends on TextActivity's view layout.
        TextView text = (TextView) ((ScrollView) ((ViewGroup) reply.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(text.getText().toString(), text.getText().toString().contains("\"return_code\":200"));
        assertFalse(server.getStore().sessions.containsKey(session));

        tap(menu, "Move to TEST");
        // BASE_URL is derived as the chosen server URL plus "/api/". Moving back to PROD must
        // rewrite it again, not just leave the TEST value in place.
        assertEquals(Definitions.TEST_SERVER_URL + "/api/", Definitions.BASE_URL);
        tap(menu, "Move to PROD");
        assertEquals(Definitions.PROD_SERVER_URL + "/api/", Definitions.BASE_URL);
    }

    @Test
    public void theLogDumpIsWrittenToAFileAndOfferedForMailWithTheDevicesSummary() {
        PrivilegedMenuActivity menu = openTheLabMenu();
        tap(menu, "dump log and send");
        // The log is offered through a chooser, so the mail intent is read from the chooser's
        // EXTRA_INTENT.
        Intent chooser = nextStarted(Intent.ACTION_CHOOSER);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("devlogs@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("[LOGS] logs from "));
        // The body must hold the version name followed by a newline and "---", so the device
        // summary has to end with the version line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Zula version name: " + SystemUtils.getVersionName(app) + "\n---"));
        File log = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The stream URI's path is opened as a local file, which must exist and have a name
        // starting with "Logcat".
        assertTrue(log.getName(), log.getName().startsWith("Logcat") && log.isFile());
    }
}
