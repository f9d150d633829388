/*
 * Covers sign-up from the landing page's new-account button. A fresh address creates one server
 * user and opens the hub. An address already taken shows the in-use message, adds no user, and
 * keeps the typed name through a pause and resume. The controller is returned so that a test can
 * drive the screen's lifecycle.
 */
package com.belrarex.zula.activities.login;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.belrarex.zula.AppTest;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.HubActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RegistrationTest extends AppTest {

    private ActivityController<RegistrationActivity> openRegistration() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.newAccountButton).performClick();
        return Robolectric.buildActivity(RegistrationActivity.class, nextStarted(RegistrationActivity.class)).setup();
    }

    private void register(RegistrationActivity screen, String name, String email) {
        type(screen, R.id.loginFullName, name);
        type(screen, R.id.loginEmail, email);
        // The password is fixed at "secret123", so the tests differ only in name and email.
        type(screen, R.id.loginPassword, "secret123");
        screen.findViewById(R.id.loginGoAhead).performClick();
    }

    @Test
    public void aNewAccountOpensTheHubForTheNewUser() {
        RegistrationActivity screen = openRegistration().get();
        register(screen, "Dana Levi", "dana@example.com");
        startNext(HubActivity.class);
        // The store starts empty for each test, so exactly one user means this sign-up created it.
        assertEquals(1, server.getStore().users.size());
        assertEquals("Dana Levi", server.getStore().users.values().iterator().next().name);
    }

    @Test
    public void aTakenEmailShowsItsMessageAndTheTypedNameIsKeptAfterComingBack() throws Exception {
        post("user_signup", "{\"login_name\":\"dana@example.com\",\"password\":\"other123\",\"real_name\":\"Dana\"}");
        ActivityController<RegistrationActivity> controller = openRegistration();
        RegistrationActivity screen = controller.get();
        register(screen, "Other Dana", "dana@example.com");
        assertEquals(screen.getString(R.string.user_name_in_use), dialogMessage());
        // The count stays at one: the rejected sign-up added no second user alongside the one
        // posted above.
        assertEquals(1, server.getStore().users.size());
        // Pausing and resuming shows that the screen does not reset its fields on resume.
        controller.pause().resume();
        assertEquals("Other Dana", ((TextView) screen.findViewById(R.id.loginFullName)).getText().toString());
    }
}
