/*
 * Checks the email login screen against an account created on the server beforehand, reaching the
 * screen from the landing page. The tests cover a correct password leading to the hub and a server
 * session, a wrong password shown as the server's message with no session created, an empty
 * password refused before anything is sent, and the forgotten-password reminder.
 */
package com.belrarex.zula.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrarex.zula.AppTest;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.HubActivity;
import com.belrarex.zula.server.Store;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTest {

    @Before
    public void signUpElsewhere() throws Exception {
        post("user_signup", "{\"login_name\":\"dana@example.com\",\"password\":\"secret123\",\"real_name\":\"Dana\"}");
    }

    private LoginActivity openLogin() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.alreadyHaveAccountButton).performClick();
        return startNext(LoginActivity.class);
    }

    private static void logIn(LoginActivity screen, String email, String password) {
        type(screen, R.id.loginEmail, email);
        type(screen, R.id.loginPassword, password);
        screen.findViewById(R.id.loginButton).performClick();
    }

    @Test
    public void theRightPasswordOpensTheHub() {
        LoginActivity screen = openLogin();
        logIn(screen, "dana@example.com", "secret123");
        startNext(HubActivity.class);
        // The login screen finishes once the hub starts, so back does not return to it.
        assertTrue(screen.isFinishing());
        Store.User dana = server.getStore().userByLogin("dana@example.com");
        // A session for Dana's user id must exist on the server, not just a hub on screen.
        assertTrue(server.getStore().sessions.values().stream().anyMatch(s -> s.userId.equals(dana.userId)));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() {
        LoginActivity screen = openLogin();
        logIn(screen, "dana@example.com", "wrong123");
        // The dialog text is the app's "Failed to login" line followed by the server's own error
        // string.
        assertEquals("Failed to login\nwrong login name or password", dialogMessage());
        assertTrue(server.getStore().sessions.isEmpty());
    }

    @Test
    public void anEmptyPasswordIsRefusedByTheScreen() {
        LoginActivity screen = openLogin();
        logIn(screen, "dana@example.com", "");
        // An enabled button shows the screen never went busy, so no request was made.
        assertTrue("nothing was sent: the screen did not go busy", screen.findViewById(R.id.loginButton).isEnabled());
        assertEquals("Illegal " + screen.getString(R.string.password), dialogMessage());
    }

    @Test
    public void forgotPasswordAsksTheServerForAReminder() {
        LoginActivity screen = openLogin();
        type(screen, R.id.loginEmail, "dana@example.com");
        screen.findViewById(R.id.loginForgotPassword).performClick();
        assertEquals("Reminder sent", dialogMessage());
        // The server records one reset request per call, so exactly one entry is expected.
        assertEquals("[dana@example.com]", server.getPasswordResets().toString());
    }
}
