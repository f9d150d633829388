package com.belrarex.zula.activities.login;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.view.View;

import com.belrarex.zula.AppTest;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.HubActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class VerificationTest extends AppTest {

    private ActivityController<LoginVerificationActivity> logInToTheNag() throws Exception {
        logInThroughTheApp();
        // The logged-in app must start this screen next. It is built from that intent so that it
        // sees the same extras.
        return Robolectric.buildActivity(LoginVerificationActivity.class, nextStarted(LoginVerificationActivity.class)).setup();
    }

    @Test
    public void theNagSendsAVerificationAndGivesWayToTheHubOnceTheAddressIsConfirmed() throws Exception {
        // With the second argument false, the skip button is expected to be hidden.
        server.setVerification(true, false);
        ActivityController<LoginVerificationActivity> nag = logInToTheNag();
        LoginVerificationActivity screen = nag.get();
        assertEquals(View.GONE, screen.findViewById(R.id.skipEmailVerification).getVisibility());

        screen.findViewById(R.id.sendVerificationEmailButton).performClick();
        assertEquals(screen.getString(R.string.verificationEmailSentToFormat, "dana@example.com"), dialogMessage());
        // The server keeps one pending entry per address sent, so one send gives a one-item list.
        assertEquals("[dana@example.com]", server.getStore().userByLogin("dana@example.com").pendingEmails.toString());

        server.confirmEmail("dana@example.com");
        // Resuming makes the screen check again, and this picks up the confirmation done on the
        // server.
        nag.pause().resume();
        String verified = screen.getString(R.string.email_verified_successfully);
        // The check is asynchronous, so the test polls until the dialog shows the verified text.
        waitUntil("the verified message", () -> verified.equals(dialogMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        startNext(HubActivity.class);
    }

    @Test
    public void whereAllowedTheNagCanBeSkippedToTheHub() throws Exception {
        // With the second argument true, the skip button can be tapped.
        server.setVerification(true, true);
        LoginVerificationActivity screen = logInToTheNag().get();
        screen.findViewById(R.id.skipEmailVerification).performClick();
        startNext(HubActivity.class);
    }
}
