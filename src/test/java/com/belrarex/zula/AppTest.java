package com.belrarex.zula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;
import android.widget.TextView;

import com.belrarex.zula.activities.HubActivity;
import com.belrarex.zula.activities.login.LandingActivity;
import com.belrarex.zula.activities.login.LoginActivity;
import com.belrarex.zula.activities.login.RegistrationActivity;
import com.belrarex.zula.activities.streams.StreamActivity;
import com.belrarex.zula.constants.AppSetup;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.server.StandInServer;
import com.belrarex.zula.server.Store;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Runs the app against the stand-in server, pointed at it by the app's own debug setting, past the intro slides.
 * Activities that the app starts are built from the intents it sends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Application app;
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new StandInServer(0, new File(folder.getRoot(), "server.json"));
        server.start();
        Definitions.wildWestDebugVersion = true;
        AppSetup.getInstance(app).setServerUrl(server.getUrl());
        Definitions.refresh(app);
        Preferences.setBooleanPref(app, "ShowIntroSlideShow", false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Lets the main looper and the app's background threads run until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the app to start an activity, checks its class and builds it from the app's intent. */
    protected <T extends Activity> T startNext(Class<T> expected) {
        Intent intent = nextStarted(expected);
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Waits for the app to open Play services' account chooser, the screen that answers AccountPicker's intent. */
    protected Intent googleAccountChooser() {
        return nextStarted("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
    }

    protected Intent nextStarted(Class<?> expected) {
        Intent started = nextIntent();
        assertNotNull(started.getComponent());
        assertEquals(expected.getName(), started.getComponent().getClassName());
        return started;
    }

    /** Waits for the app to open a screen by the intent's action, as another app's screens are opened; returns the intent. */
    protected Intent nextStarted(String action) {
        Intent started = nextIntent();
        assertEquals(action, started.getAction());
        return started;
    }

    /** Waits for the app to start an activity; returns its intent. */
    protected Intent nextIntent() {
        Intent[] started = new Intent[1];
        waitUntil("an activity to start", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** The message of the newest dialog, once one shows. */
    protected static String dialogMessage() {
        return dialogMessageAfter(null);
    }

    /** The message of the newest dialog, once one other than the dialog shown before shows. */
    protected static String dialogMessageAfter(AlertDialog shown) {
        waitUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != shown);
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** Sends a command to the server as another device would, and returns its reply. */
    protected JSONObject post(String command, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "/api/" + command).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Makes Dana's account on the registration screen, from the launcher; returns the hub intent that follows. */
    protected Intent registerThroughTheApp() {
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        landing.findViewById(R.id.newAccountButton).performClick();
        RegistrationActivity screen = startNext(RegistrationActivity.class);
        type(screen, R.id.loginFullName, "Dana Levi");
        type(screen, R.id.loginEmail, "dana@example.com");
        type(screen, R.id.loginPassword, "secret123");
        screen.findViewById(R.id.loginGoAhead).performClick();
        return nextStarted(HubActivity.class);
    }

    /** Dana's account is made on another device; she logs in on the login screen, from the launcher. */
    protected void logInThroughTheApp() throws Exception {
        logIn(Robolectric.buildActivity(LandingActivity.class).setup().get(), "dana@example.com", "Dana");
    }

    /** The user's account is made on another device; they log in on the login screen that the landing screen opens. */
    protected void logIn(LandingActivity landing, String loginName, String name) throws Exception {
        post("user_signup", new JSONObject().put("login_name", loginName).put("password", "secret123").put("real_name", name).toString());
        landing.findViewById(R.id.alreadyHaveAccountButton).performClick();
        LoginActivity login = startNext(LoginActivity.class);
        type(login, R.id.loginEmail, loginName);
        type(login, R.id.loginPassword, "secret123");
        login.findViewById(R.id.loginButton).performClick();
    }

    /** Puts a group in the server's store as the owner's other device made it: its id is "g-" and its access code
     * "code-" before its lower-cased name; the owner and the others are its members. */
    protected Store.Group putGroup(String name, Store.User owner, Store.User... others) {
        Store.Group g = new Store.Group();
        g.groupId = "g-" + name.toLowerCase();
        g.name = name;
        g.owner = owner.userId;
        g.accessCode = "code-" + name.toLowerCase();
        g.members.add(owner.userId);
        for (Store.User other : others)
            g.members.add(other.userId);
        synchronized (server) {
            server.getStore().groups.put(g.groupId, g);
        }
        return g;
    }

    /** Taps the hub's one group tile once it shows; returns the intent for the stream that the hub sends. */
    protected Intent tapTheGroupTile(HubActivity hub) {
        GridView grid = hub.findViewById(R.id.myZulasGrid);
        waitUntil("the group's tile", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        return nextStarted(StreamActivity.class);
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }
}
