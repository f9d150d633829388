/*
 * Drives Google sign-in from the login screen through the "Facebook or Google" chooser and
 * GoogleLoginActivity, with GoogleApisStandIn standing in for Google. The account chooser and the
 * consent screen are answered by hand with receiveResult. The results then travel back along the
 * chain of screens. Feature flags are switched on before each test and off after it. One test also
 * carries an old Google-only user through the migration screen to email and password.
 */
package com.belrarex.zula.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.belrarex.zula.AppTest;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.GoogleLoginActivity;
import com.belrarex.zula.activities.HubActivity;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.server.GoogleApisStandIn;
import com.belrarex.zula.server.Store;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Signing in with Google from the login screen, and moving an old Google account to email and password. */
@Config(instrumentedPackages = "org.apache.http.impl.client", shadows = GoogleApisStandIn.Routing.class)
public class GoogleSignInTest extends AppTest {
    private GoogleApisStandIn google;
    /**
     * openGoogleSignIn sets this screen and the request below. A test can then return the Google
     * screen's result to the chooser that started it.
     */
    private FacebookGoogleActivity choice;
    private Intent googleRequest;

    @Before
    public void flagsOn() throws Exception {
        google = new GoogleApisStandIn();
        Definitions.features.facebookOrGoogleMigrationSupported = true;
        Definitions.features.showOldBootButton = true;
    }

    @After
    public void flagsOff() {
        // These are reset even when a test fails, because @After still runs.
        Definitions.features.facebookOrGoogleMigrationSupported = false;
        Definitions.features.showOldBootButton = false;
        google.stop();
    }

    /** Taps "Facebook or Google" on the login screen, then Google; returns the Google sign-in screen. */
    private GoogleLoginActivity openGoogleSignIn(LoginActivity login) {
        login.findViewById(R.id.doOldBootButton).performClick();
        choice = startNext(FacebookGoogleActivity.class);
        choice.findViewById(R.id.googleButton).performClick();
        // The Google screen is started for a result. It is built from the chooser's own request so
        // that its extras match.
        googleRequest = nextStarted(GoogleLoginActivity.class);
        return Robolectric.buildActivity(GoogleLoginActivity.class, googleRequest).setup().get();
    }

    private GoogleLoginActivity openGoogleSignInFromTheLauncher() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.alreadyHaveAccountButton).performClick();
        return openGoogleSignIn(startNext(LoginActivity.class));
    }

    /** Play services' account chooser answers with the account picked, or is cancelled. */
    private void pickAccount(GoogleLoginActivity screen, String account) {
        Intent picker = googleAccountChooser();
        // A null account means the chooser was cancelled. The account-name extra is still
        // attached, holding null.
        shadowOf(screen).receiveResult(picker, account != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
    }

    private static int awaitResult(GoogleLoginActivity screen) {
        waitUntil("the sign-in to end", screen::isFinishing);
        return shadowOf(screen).getResultCode();
    }

    @Test
    public void anOldGoogleUserSignsInWithGoogleAndMovesToEmailAndPassword() {
        // This user has only a Google-style token and empty login and email fields. That makes it
        // a candidate for migration.
        Store.User old = new Store.User();
        old.userId = "u-old";
        old.token = "google:dana.old@gmail.com";
        old.loginName = old.email = "";
        old.name = "Dana";
        // The store is changed while holding the server's lock.
        synchronized (server) {
            server.getStore().users.put(old.userId, old);
        }
        // With this account allowed, the token request succeeds without a consent screen. Compare
        // the consent test below.
        GoogleAuthUtil.allow("dana.old@gmail.com");

        GoogleLoginActivity signIn = openGoogleSignInFromTheLauncher();
        pickAccount(signIn, "dana.old@gmail.com");
        assertEquals(Activity.RESULT_OK, awaitResult(signIn));
        // The chooser screen gets the Google screen's result intent as-is. This is what moves the
        // flow on to the migration screen.
        shadowOf(choice).receiveResult(googleRequest, Activity.RESULT_OK, shadowOf(signIn).getResultIntent());

        LoginByMigrationActivity migration = startNext(LoginByMigrationActivity.class);
        type(migration, R.id.emailAddress, "dana@example.com");
        type(migration, R.id.loginPassword, "secret123");
        migration.findViewById(R.id.loginButton).performClick();
        nextStarted(HubActivity.class);
        // The seeded User object itself is checked. The server's migration changes that stored
        // entry in place rather than creating a new user.
        assertEquals("dana@example.com", old.email);
        assertEquals("secret123", old.password);
        assertEquals(2, Preferences.getIntPref(app, "lastLoggedAs", -1));
    }

    @Test
    public void aGoogleSignInKeepsTheAccountsNameAndPhotoFromGoogle() {
        GoogleAuthUtil.allow("noa@gmail.com");
        GoogleLoginActivity signIn = openGoogleSignInFromTheLauncher();
        pickAccount(signIn, "noa@gmail.com");
        assertEquals(Activity.RESULT_OK, awaitResult(signIn));
        // The user's name arrives after the sign-in result, so the test polls until the pref reads
        // "noa".
        waitUntil("Google's user info", () -> "noa".equals(Preferences.getStringPref(app, "userName", "")));
        assertEquals("g-noa@gmail.com", Preferences.getStringPref(app, "userId", ""));
        assertEquals("google:noa@gmail.com", Preferences.getStringPref(app, "googleToken", ""));
    }

    @Test
    public void aFirstSignInWaitsForTheConsentScreenAndGoesOnOnceAllowed() throws Exception {
        GoogleLoginActivity signIn = openGoogleSignInFromTheLauncher();
        pickAccount(signIn, "ron@gmail.com");
        // The account was not allowed, so the token request asks for consent and the screen starts
        // the consent intent.
        Intent consent = nextStarted(GoogleAuthUtil.ACTION_CONSENT);
        // Background work gets 300 ms and the main looper is drained. This shows the screen keeps
        // waiting instead of finishing on its own.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertFalse(signIn.isFinishing());

        GoogleAuthUtil.allow("ron@gmail.com");
        // Only after the account is allowed does a successful consent result let the token request
        // through.
        shadowOf(signIn).receiveResult(consent, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, awaitResult(signIn));
        assertEquals("google:ron@gmail.com", shadowOf(signIn).getResultIntent().getStringExtra(GoogleLoginActivity.RESPONSE_TOKEN_EXTRA));
    }

    @Test
    public void cancellingTheAccountChooserWithNoGoogleTokenReportsNoToken() {
        // The user registers with email, so no Google token is stored when the chooser is
        // cancelled.
        registerThroughTheApp();
        GoogleLoginActivity signIn = openGoogleSignIn(Robolectric.buildActivity(LoginActivity.class).setup().get());
        pickAccount(signIn, null);
        // Cancelling with no token ends the screen with result code -10 rather than
        // RESULT_CANCELED.
        assertEquals(-10, awaitResult(signIn));
    }
}
