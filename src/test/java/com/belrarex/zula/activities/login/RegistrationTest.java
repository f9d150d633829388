package com.belrarex.zula.activities.login;

import static org.junit.Assert.assertEquals;

import com.belrarex.zula.AppTest;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.HubActivity;

import org.junit.Test;

public class RegistrationTest extends AppTest {

    private RegistrationActivity openRegistration() {
        LandingActivity landing = org.robolectric.Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.newAccountButton).performClick();
        return startNext(RegistrationActivity.class);
    }

    private void register(RegistrationActivity screen, String name, String email) {
        type(screen, R.id.loginFullName, name);
        type(screen, R.id.loginEmail, email);
        type(screen, R.id.loginPassword, "secret123");
        screen.findViewById(R.id.loginGoAhead).performClick();
    }

    @Test
    public void aNewAccountOpensTheHubForTheNewUser() {
        RegistrationActivity screen = openRegistration();
        register(screen, "Dana Levi", "dana@example.com");
        startNext(HubActivity.class);
        assertEquals(1, server.getStore().users.size());
        assertEquals("Dana Levi", server.getStore().users.values().iterator().next().name);
    }

    @Test
    public void aTakenEmailShowsItsMessage() throws Exception {
        post("user_signup", "{\"login_name\":\"dana@example.com\",\"password\":\"other123\",\"real_name\":\"Dana\"}");
        RegistrationActivity screen = openRegistration();
        register(screen, "Other Dana", "dana@example.com");
        assertEquals(screen.getString(R.string.user_name_in_use), dialogMessage());
        assertEquals(1, server.getStore().users.size());
    }
}
