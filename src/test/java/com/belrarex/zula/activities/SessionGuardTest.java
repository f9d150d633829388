/*
 * Checks that a link or notification opened while the stored session is stale or missing first
 * starts SessionGuardActivity for a result, and that the opener acts on the guard's answer. Each
 * test registers or signs up, then backdates or omits the session timestamp, and opens a link or a
 * notification screen. It then builds the guard from the intent that screen started and passes the
 * guard's result back with returnResult. On success the hub is started and told which space to
 * join. On failure or cancel the opener finishes.
 */
package com.belrarex.zula.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.belrarex.zula.AppTest;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.login.LoginActivity;
import com.belrarex.zula.server.StandInServer;
import com.belrarex.zula.server.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Links and notifications opened with an old or missing session go through the session guard first. */
public class SessionGuardTest extends AppTest {
    /**
     * This is 21 hours (75,600,000 ms) before the class loads, not before each test. The tests
     * depend on a timestamp this far back making the app start the guard.
     */
    private static final long DAY_AGO = System.currentTimeMillis() - 21 * 60 * 60 * 1000L;

    /** A space made on another device, joined through a link with its access code. */
    private void addSpace(String groupId, String accessCode) {
        Store.Group group = new Store.Group();
        group.groupId = groupId;
        group.name = "Garden";
        group.accessCode = accessCode;
        server.getStore().groups.put(groupId, group);
    }

    /** What tapping the link in a browser or mail opens: the activity the manifest's filter picks. */
    private LaunchedByLink tapLink(String groupId, String accessCode) {
        // The URL carries the group id as g and the access code as c. The BROWSABLE category makes
        // it match the same intent filter a browser tap would.
        Intent tap = new Intent(Intent.ACTION_VIEW, Uri.parse("https://prod.server.example/?g=" + groupId + "&c=" + accessCode))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The package manager resolves the activity from the manifest. If no filter matches,
        // resolveActivity returns null, this line throws, and the test fails.
        tap.setClassName(app, app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        return Robolectric.buildActivity(LaunchedByLink.class, tap).setup().get();
    }

    /** Hands the result of the activity started for a result back to the one that started it. */
    private void returnResult(Activity caller, Intent request, Activity started) {
        // The started activity's result code and intent are final only once it finishes, so this
        // blocks until then.
        waitUntil(started.getClass().getSimpleName() + " to finish", started::isFinishing);
        // The request intent must be the one the caller started, so that receiveResult can match
        // it to the caller's pending request.
        shadowOf(caller).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    @Test
    public void anOldSessionIsRenewedAndTheLinkJoinsItsSpace() {
        registerThroughTheApp();
        addSpace("g1", "k3y");
        // The user is registered, so a token exists, but its timestamp is stale. This is the renew
        // path rather than the login path.
        Preferences.setLongPref(app, "SessionTimeStamp", DAY_AGO);

        LaunchedByLink link = tapLink("g1", "k3y");
        // Opening the link must start the guard before anything else. The guard is built from that
        // exact intent, so it runs with whatever extras the link put on it.
        Intent request = nextStarted(SessionGuardActivity.class);
        SessionGuardActivity guard = Robolectric.buildActivity(SessionGuardActivity.class, request).setup().get();
        returnResult(link, request, guard);

        assertEquals(Activity.RESULT_OK, shadowOf(guard).getResultCode());
        // After the guard succeeds, the session check passes again. A refreshed timestamp or token
        // has therefore been stored.
        assertTrue(SessionGuardActivity.checkSessionToken(app));
        assertEquals("g1", nextStarted(HubActivity.class).getStringExtra("groupToJoinExtra"));
        // Membership is read from the server's own store, so this proves the join request actually
        // reached the server.
        assertTrue(server.getStore().groups.get("g1").members.contains(Preferences.getStringPref(app, "userId", "")));
    }

    @Test
    public void aServerErrorEndsTheGuardWithAFailure() {
        registerThroughTheApp();
        Preferences.setLongPref(app, "SessionTimeStamp", DAY_AGO);
        // Every session_start call now fails with HTTP 503, so the guard cannot renew the stale
        // session.
        server.on("session_start", call -> {
            throw new StandInServer.Fail(503, "down for maintenance");
        });

        Intent tap = new Intent(app, LaunchFromNotifications.class)
                .putExtra("notifType", "Goto NotificationsActivity").putExtra("notifData", "?");
        LaunchFromNotifications opened = Robolectric.buildActivity(LaunchFromNotifications.class, tap).setup().get();
        Intent request = nextStarted(SessionGuardActivity.class);
        SessionGuardActivity guard = Robolectric.buildActivity(SessionGuardActivity.class, request).setup().get();
        returnResult(opened, request, guard);

        assertEquals(SessionGuardActivity.RESULT_FAILURE, shadowOf(guard).getResultCode());
        // The failure intent names SERVER as the reason, which separates it from other failures
        // the guard can report.
        assertEquals(SessionGuardActivity.Reason.SERVER,
                shadowOf(guard).getResultIntent().getSerializableExtra(SessionGuardActivity.REASON_EXTRA));
        assertTrue(opened.isFinishing());
    }

    @Test
    public void aGuardLeftWithBackClosesTheScreenThatAskedForIt() {
        registerThroughTheApp();
        Preferences.setLongPref(app, "SessionTimeStamp", DAY_AGO);
        Intent tap = new Intent(app, LaunchFromNotifications.class)
                .putExtra("notifType", "Goto NotificationsActivity").putExtra("notifData", "?");
        LaunchFromNotifications opened = Robolectric.buildActivity(LaunchFromNotifications.class, tap).setup().get();
        // The guard is never built. A cancel is delivered directly, as a back press on the guard
        // would deliver it.
        shadowOf(opened).receiveResult(nextStarted(SessionGuardActivity.class), Activity.RESULT_CANCELED, null);
        assertTrue(opened.isFinishing());

        // The timestamp set above is still stale, so the link also goes through the guard.
        addSpace("g1", "k3y");
        LaunchedByLink link = tapLink("g1", "k3y");
        shadowOf(link).receiveResult(nextStarted(SessionGuardActivity.class), Activity.RESULT_CANCELED, null);
        assertTrue(link.isFinishing());
    }

    @Test
    public void withNoSessionTheGuardAsksForALoginAndTheLinkGoesOn() throws Exception {
        // The account exists only on the server. The app has no session, which puts the guard on
        // its login path.
        post("user_signup", "{\"login_name\":\"dana@example.com\",\"password\":\"secret123\",\"real_name\":\"Dana\"}");
        addSpace("g1", "k3y");

        LaunchedByLink link = tapLink("g1", "k3y");
        Intent request = nextStarted(SessionGuardActivity.class);
        SessionGuardActivity guard = Robolectric.buildActivity(SessionGuardActivity.class, request).setup().get();
        // With no session, the guard first shows a failed_to_send dialog. Its positive button
        // leads to the login screen.
        assertEquals(guard.getString(R.string.failed_to_send), dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent loginRequest = nextStarted(LoginActivity.class);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginRequest).setup().get();
        type(login, R.id.loginEmail, "dana@example.com");
        type(login, R.id.loginPassword, "secret123");
        login.findViewById(R.id.loginButton).performClick();
        // Order matters here. The guard finishes only after it gets the login result, and only
        // then can its own result go back to the link.
        returnResult(guard, loginRequest, login);
        returnResult(link, request, guard);

        assertEquals("g1", nextStarted(HubActivity.class).getStringExtra("groupToJoinExtra"));
    }
}
