/*
 * Logs Dana out from the hub's profile tab, then logs Eli in on the landing screen that opens. It
 * runs the boot service again and checks that the VoIP login now uses Eli's own account. The
 * landing screen's intro slide show is answered with RESULT_OK so that the login can go ahead.
 */
package com.belrarex.zula.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.HubActivity;
import com.belrarex.zula.activities.login.LandingActivity;
import com.belrarex.zula.activities.splash_slides.IntroSlideShowActivity;
import com.belrarex.zula.server.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Dana logs out on the hub; Eli logs in on the landing screen that opens, and his boot logs him in to VoIP. */
public class VoipAfterLogoutTest extends VoiceTest {

    @Test
    public void theNextUserOnThePhoneLogsInToVoipWithHisOwnId() throws Exception {
        registerAndBoot();
        HubActivity hub = Robolectric.buildActivity(HubActivity.class, hubIntent).setup().get();
        hub.findViewById(R.id.btnProfileTab).performClick();
        hub.findViewById(R.id.logoutButton).performClick();
        // Logout asks for confirmation, and clicking the latest dialog's positive button confirms
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LandingActivity landing = startNext(LandingActivity.class);
        // The landing screen starts the intro slides for a result, and feeding it RESULT_OK hands
        // control back for the login.
        shadowOf(landing).receiveResult(nextStarted(IntroSlideShowActivity.class), Activity.RESULT_OK, null);

        logIn(landing, "eli@example.com", "Eli Cohen");
        // The hub's intent is only consumed here, and the VoIP login comes from the boot service
        // run next.
        nextStarted(HubActivity.class);
        runBootService();

        Store.User eli = server.getStore().userByLogin("eli@example.com");
        waitUntil("Eli's VoIP login", () -> eli.c2callId != null);
        // Eli's VoIP id must differ from Dana's. The facade's profile email must be built from
        // Eli's server user id, as for every VoIP account these tests make.
        assertNotEquals(dana.c2callId, eli.c2callId);
        assertEquals(eli.userId + "@mail.example", SCCoreFacade.instance().getProfile().getEmail());
    }
}
