package com.belrarex.zula.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.belrarex.zula.AppTest;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.HubActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app remembers a "later" for the rest of its process (a static), so the mandatory case runs first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ForcedUpdateTest extends AppTest {

    private ForcedUpdateActivity prompt;

    /** Logs in from the launcher; the hub, told of a newer version than the manifest's 1.0, opens the prompt. */
    private AlertDialog logInToTheUpdatePrompt() throws Exception {
        logInThroughTheApp();
        startNext(HubActivity.class);
        prompt = startNext(ForcedUpdateActivity.class);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void a_mandatoryUpdateOffersOnlyNowWhichOpensTheStore() throws Exception {
        server.setLatestVersion("1.1", false, "Version 1.1 is required");
        AlertDialog dialog = logInToTheUpdatePrompt();
        assertEquals("Version 1.1 is required", String.valueOf(shadowOf(dialog).getMessage()));
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the hub may show the mandatory prompt again meanwhile: the store is the view intent among those started
        Intent[] store = new Intent[1];
        waitUntil("the store to open", () -> Intent.ACTION_VIEW.equals((store[0] = shadowOf(app).getNextStartedActivity()) == null ? null : store[0].getAction()));
        assertTrue(prompt.isFinishing());
        assertEquals("market://details?id=com.belrarex.zula", store[0].getDataString());
    }

    @Test
    public void b_optionalUpdateCanBePutOffUntilLater() throws Exception {
        server.setLatestVersion("1.1", true, "");
        AlertDialog dialog = logInToTheUpdatePrompt();
        assertEquals(prompt.getString(R.string.update_message), String.valueOf(shadowOf(dialog).getMessage()));

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitUntil("the prompt to close", prompt::isFinishing);
    }
}
