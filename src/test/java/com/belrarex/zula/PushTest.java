/*
 * Robolectric tests of push handling. push builds a GCM receive intent carrying an aps JSON
 * (alert, sound, badge) and a p JSON (type letter, sender id, group id), broadcasts it ordered,
 * then runs the started GcmIntentService by hand. The tests set up a registered user and a second
 * user made through the server API in one group. They check the notifications list, the hub
 * counter, the system notification and its tap target, and sounds and vibrations seen through
 * shadow MediaPlayer and Vibrator. The @After resets static service state between tests.
 */
package com.belrarex.zula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarex.zula.activities.HubActivity;
import com.belrarex.zula.activities.LaunchFromNotifications;
import com.belrarex.zula.activities.OldNotificationsActivity;
import com.belrarex.zula.activities.login.LandingActivity;
import com.belrarex.zula.activities.streams.StreamActivity;
import com.belrarex.zula.utils.Sounds;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Push messages (the GCM intent to GcmBroadcastReceiver), the system notification they post, and the app's sounds. */
public class PushTest extends AppTest {
    /**
     * hubIntent is the hub intent that registration returns, reused whenever a test builds the
     * hub.
     */
    private Intent hubIntent;
    /**
     * eli holds the second user's session token for API calls and eliId that user's id in the
     * server store.
     */
    private String eli, eliId;

    /** Dana registers; Eli, signed in on his device, shares the group Hikers with her. */
    private void danaAndEliInHikers() throws Exception {
        hubIntent = registerThroughTheApp();
        // The signup reply's token is traded by session_start for the session token that later
        // commands send.
        String token = post("user_signup", "{\"login_name\":\"eli@example.com\",\"password\":\"secret123\",\"real_name\":\"Eli\"}").getString("token");
        eli = post("session_start", new JSONObject().put("user", new JSONObject().put("token", token)).toString()).getString("session_token");
        eliId = server.getStore().userByLogin("eli@example.com").userId;
        // The group starts with only the registered user; each test decides whether and how the
        // second user joins.
        putGroup("Hikers", server.getStore().userByLogin("dana@example.com"));
    }

    /** Eli joins Hikers on his device, and the push about it reaches Dana's. */
    private void eliJoinsAndThePushArrives() throws Exception {
        // The id "g-hikers" and code "code-hikers" are the ones putGroup derives from the name
        // "Hikers".
        post("group_join", "{\"session_token\":\"" + eli + "\",\"group_id\":\"g-hikers\",\"access_code\":\"code-hikers\"}");
        // The server command does not deliver a push to the device here, so the test sends the
        // join push, type "j" with no sound, itself.
        push("Hikers\nEli joined", "", "j");
    }

    /** Android hands the GCM message to the app's receiver, which starts the service; the service runs it. */
    private void push(String alert, String sound, String type) throws Exception {
        // The action and the package category are what a GCM receiver filters on; badge is fixed
        // at 2.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.belrarex.zula")
                .putExtra("aps", new JSONObject().put("alert", alert).put("sound", sound).put("badge", 2).toString())
                .putExtra("p", new JSONObject().put("t", type).put("u", eliId).put("g", "g-hikers").toString());
        // After the broadcast only the service start is queued, so runService has to follow before
        // anything is processed.
        app.sendOrderedBroadcast(gcm, null);
        runService();
    }

    /** Runs the next GcmIntentService that the app started (the boot's services are left alone). */
    private void runService() {
        // A one-element array lets the lambda hand the found intent out.
        Intent[] started = new Intent[1];
        // Each poll takes one intent off the started-services queue, so services of other classes
        // are consumed and skipped.
        waitUntil("the service to start", () -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(GcmIntentService.class.getName()));
        // Robolectric does not run started services itself, so the service is created with that
        // intent and handleIntent runs synchronously on the test thread.
        Robolectric.buildIntentService(GcmIntentService.class, started[0]).create().handleIntent();
    }

    /** The ring and notification volumes are up; returns the players that the app makes from now on. */
    private List<MediaPlayer> soundsOn() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 5 on the ring and notification streams keeps sounds from being skipped as muted;
        // the muted case is set up separately.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        List<MediaPlayer> players = new CopyOnWriteArrayList<>();
        // Every data source reports a 1000 ms duration and no preparation delay, so any raw
        // resource can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A CopyOnWriteArrayList because players are created on the service's sound thread while
        // the test thread polls the list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        return players;
    }

    private Notification postedNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for exactly one notification; a second one posted first would keep the wait going
        // until it times out.
        waitUntil("a notification", () -> shadowOf(manager).size() == 1);
        return shadowOf(manager).getAllNotifications().get(0);
    }

    private static DataSource sound(String name) {
        // The resource URI form that a player's data source is compared with, e.g. "ping" gives
        // ".../raw/ping".
        return DataSource.toDataSource("android.resource://com.belrarex.zula/raw/" + name);
    }

    /** The service keeps its sound thread and players in static fields, which outlive this test's app. */
    @After
    public void dropTheSoundThread() throws Exception {
        // Reflection sets the static notificationTask to null and empties the static mediaPlayers
        // map, so the next test starts with neither.
        Field task = GcmIntentService.class.getDeclaredField("notificationTask");
        task.setAccessible(true);
        task.set(null, null);
        Field players = GcmIntentService.class.getDeclaredField("mediaPlayers");
        players.setAccessible(true);
        ((Map<?, ?>) players.get(null)).clear();
    }

    @Test
    public void onTheNotificationsScreenAPushRefreshesTheList() throws Exception {
        danaAndEliInHikers();
        // The hub's notifications button opens the list; startNext builds it from the intent the
        // app sent.
        Robolectric.buildActivity(HubActivity.class, hubIntent).setup().get().findViewById(R.id.btnNotifications).performClick();
        OldNotificationsActivity screen = startNext(OldNotificationsActivity.class);
        ListView list = screen.findViewById(R.id.lstNotifications);

        eliJoinsAndThePushArrives();
        // The list fills from the push while it is open, without being reopened.
        waitUntil("the join in the list", () -> list.getAdapter().getCount() == 1);
        TextView body = list.getAdapter().getView(0, null, list).findViewById(R.id.lblBody);
        assertEquals("Member Update: Eli " + app.getString(R.string.joined_the_space), body.getText().toString());
        // While the notifications screen is showing, no system notification is posted for the
        // push.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void onTheHubAPostPushRefreshesTheCounterAndPostsANotificationWithItsSound() throws Exception {
        danaAndEliInHikers();
        // The second user is made a member directly in the store, so no join or join push comes
        // before the post.
        server.getStore().groups.get("g-hikers").members.add(eliId);
        List<MediaPlayer> players = soundsOn();
        HubActivity hub = Robolectric.buildActivity(HubActivity.class, hubIntent).setup().get();

        // The post is stored through the API first; its push then arrives with sound "ping" and
        // type "w".
        post("post_send", "{\"session_token\":\"" + eli + "\",\"to_id\":\"g-hikers\",\"content\":{\"text\":\"Hello all\"}}");
        push("Hikers\nEli: Hello all", "ping", "w");
        TextView counter = hub.findViewById(R.id.lblNotifications);
        waitUntil("the counter", () -> "1".equals(counter.getText().toString()));
        Notification notification = postedNotification();
        // The alert's first line becomes the notification title and the rest its text.
        assertEquals("Hikers", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Eli: Hello all", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // getSavedIntent unwraps the PendingIntent; with the hub up, a post notification opens the
        // group's stream, its id in GroupIdExtra.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(StreamActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("g-hikers", tap.getStringExtra("GroupIdExtra"));
        waitUntil("the ping", () -> players.size() == 1 && players.get(0).isPlaying());
        assertEquals(sound("ping"), shadowOf(players.get(0)).getDataSource());
    }

    @Test
    public void aTappedNotificationOpensTheListAtOnceWhileTheAppShows() throws Exception {
        danaAndEliInHikers();
        // The hub is left running, so the app counts as showing when the join push arrives.
        Robolectric.buildActivity(HubActivity.class, hubIntent).setup();
        eliJoinsAndThePushArrives();

        Intent tap = shadowOf(postedNotification().contentIntent).getSavedIntent();
        // A join notification goes through LaunchFromNotifications, which here opens
        // OldNotificationsActivity at once.
        assertEquals(LaunchFromNotifications.class.getName(), tap.getComponent().getClassName());
        Robolectric.buildActivity(LaunchFromNotifications.class, tap).setup();
        OldNotificationsActivity screen = startNext(OldNotificationsActivity.class);
        ListView list = screen.findViewById(R.id.lstNotifications);
        waitUntil("the join in the list", () -> list.getAdapter().getCount() == 1);
    }

    @Test
    public void whenTheAppIsNotRunningTheNotificationOpensTheListThroughTheHub() throws Exception {
        danaAndEliInHikers();
        ActivityController<HubActivity> hub = Robolectric.buildActivity(HubActivity.class, hubIntent).setup();
        // Destroying the hub leaves no screen alive, so the later tap has to go through start-up.
        hub.pause().stop().destroy();
        eliJoinsAndThePushArrives();

        Robolectric.buildActivity(LaunchFromNotifications.class, shadowOf(postedNotification().contentIntent).getSavedIntent()).setup();
        // Start-up begins at the landing screen; the test builds the hub itself instead of walking
        // through it.
        nextStarted(LandingActivity.class);
        // the start-up ends on the hub, which opens the list once it shows the groups
        Robolectric.buildActivity(HubActivity.class, hubIntent).setup();
        startNext(OldNotificationsActivity.class);
    }

    @Test
    public void aHangUpPushStopsTheRingingThatTheCallPushStarted() throws Exception {
        danaAndEliInHikers();
        List<MediaPlayer> players = soundsOn();
        // Type "c" with sound "incoming" starts the ringtone; the type "h" push must release that
        // player, which puts it in END.
        push("Eli is calling", "incoming", "c");
        waitUntil("the ringtone", () -> players.size() == 1 && players.get(0).isPlaying());

        push("Eli hung up", "", "h");
        waitUntil("the ringtone to stop", () -> shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END);
    }

    @Test
    public void aSoundOnAMutedStreamLeavesTheNextSoundToItsPlayer() {
        List<MediaPlayer> players = soundsOn();
        // as on a device, a player used in the wrong state throws
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // ASSERT makes a player call in a wrong state fail the test, as it would throw on a
            // device.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
            players.add(player);
        });
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        // The notification stream is at 0, so the first ping lands on a muted stream. The second
        // ping must still get its own player, and the first must end up released.
        Sounds.sendSoundRequest(app, "ping");
        runService();
        Sounds.sendSoundRequest(app, "ping");
        runService();
        waitUntil("the second ping's player", () -> players.size() == 2 && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END);
    }

    @Test
    public void theRingtoneLoopsUntilStoppedAndInVibrateModeEachSoundVibrates() {
        List<MediaPlayer> players = soundsOn();

        Sounds.sendSoundRequest(app, "incoming");
        runService();
        waitUntil("the ringtone", () -> players.size() == 1 && players.get(0).isPlaying());
        MediaPlayer ringtone = players.get(0);
        // "incoming" plays the raw resource ringtone_bg and loops until stopRinging is handled by
        // the service.
        assertTrue(ringtone.isLooping());
        assertEquals(sound("ringtone_bg"), shadowOf(ringtone).getDataSource());
        Sounds.stopRinging(app);
        runService();
        waitUntil("the ringtone to stop", () -> shadowOf(ringtone).getState() == ShadowMediaPlayer.State.END);

        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        Sounds.sendSoundRequest(app, "incoming");
        runService();
        // In vibrate mode the ringtone becomes a vibration pattern whose repeat index is 3, so it
        // keeps going until stopped.
        waitUntil("the long vibration", () -> shadowOf(vibrator).isVibrating() && shadowOf(vibrator).getRepeat() == 3);
        Sounds.stopRinging(app);
        runService();
        waitUntil("the vibration to stop", () -> !shadowOf(vibrator).isVibrating());
        Sounds.sendSoundRequest(app, "ping");
        runService();
        // A ping in vibrate mode is a single 800 ms vibration.
        waitUntil("the short vibration", () -> shadowOf(vibrator).isVibrating() && shadowOf(vibrator).getMilliseconds() == 800);
        // Only the first ringtone made a player; neither vibrate-mode sound created one.
        assertEquals(1, players.size());
    }
}
