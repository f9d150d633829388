/*
 * Handles incoming push intents and sound requests. A PLAY_SOUND intent only queues a sound name
 * for playback. Other intents must carry "aps" and "payload" JSON strings. Repeats are dropped,
 * and the first character of the payload's "t" value picks which screen broadcasts, preference
 * flags, sounds and drawer notifications follow. Sounds and vibration run on one long-lived looper
 * thread (PlayNotificationTask) fed string messages. The player map, ringtone, vibration manager
 * and that thread are static, so any later service instance can stop what an earlier one started.
 */
package com.belrarex.zula;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.belrarex.zula.activities.notifications.OldNotificationDataModelPatch;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.caches.StreamSlidingWindowCache;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.utils.VibrationManager;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.speech.SpeechEngine;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.Notifications;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As an IntentService, each intent is handled on one worker thread, one at a time. Instance fields
 * such as speechEngine live only as long as this instance; the static fields outlive it.
 */
public class GcmIntentService extends IntentService {

    /**
     * Log tag for player start and stop messages, separate from Definitions.LOG_TAG.
     */
    private final static String PLAYER_TAG = "playerTag";
    // Handle play/stop of incoming notification sounds in a separate thread
    private static PlayNotificationTask notificationTask = null;
    /**
     * Set by doTheVibration to the manager it last used so the next vibration can cancel it first;
     * stopTheVibrationManager resets it to null.
     */
    private static VibrationManager vibrationManager;
    /**
     * Created only when null in playRingtoneWithRingtoneManager, so a later request for a
     * different URI replays the cached tone until stopRingtone clears it.
     */
    private static Ringtone ringtone;
    // Speech engine
    private SpeechEngine speechEngine;
    /**
     * Reassigned on every refreshNotificationData call; only the most recent listener is
     * referenced here.
     */
    private OldNotificationDataModelPatch.OnNotificationListener notificationListener;
    /**
     * Bound to the main looper, so posts from the worker thread or the notification thread run on
     * the UI thread.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    // The MediaPlayers, one per audio stream; static like the ringtone, so a later instance stops them too
    private static ConcurrentHashMap<Integer, MediaPlayer> mediaPlayers = new ConcurrentHashMap<>();

    //--------------------------------------------------------------------------

    public GcmIntentService() {
        // The name given to IntentService names its worker thread.
        super("GcmIntentService");
    }

    //--------------------------------------------------------------------------
    public void stopRinging() {
        // Affects only the STREAM_RING player used by "incoming"; players on the notification
        // stream keep playing, unlike in stopSound.
        stopAMediaPlayer(AudioManager.STREAM_RING);
        stopRingtone();
        stopTheVibrationManager();
    }

    //--------------------------------------------------------------------------

    public void stopAMediaPlayer(int streamType) {
        // Keys are AudioManager stream-type constants, so there is at most one player per stream.
        MediaPlayer player = mediaPlayers.get(streamType);
        if(player!=null){
            // A player on a muted stream was never prepared, and stop() would throw
            if (player.isPlaying())
                player.stop();
            // Besides releasing the player and removing it, this resets the audio mode and
            // speakerphone.
            discardMediaPlayer(streamType);
        }
    }

    /**
     * Stops every stream's player, as opposed to stopAMediaPlayer, which handles one stream.
     */
    public void stopAllMediaPlayers() {
        // Release the players

        // Create a copy to avoid concurrency issues
        final Collection<MediaPlayer> values = new ArrayList<>(mediaPlayers.values());
        // The map is emptied before the players are stopped, so a playSound that runs meanwhile
        // starts from an empty slot instead of reusing a player being released.
        mediaPlayers.clear();
        for(MediaPlayer player:values){
            // Exceptions are caught per player, so one failing player does not stop the loop from
            // handling the rest.
            try {
                player.stop();
                // Runs once per player, so the mode is reset even when only one stream was active.
                returnTheAudioManager();
                player.release();
            } catch (Exception e) {
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------

    public void stopSound() {

        Log.d(PLAYER_TAG, "stopSound()");

        // Players are stopped first, then the ringtone, then vibration; each step is independent
        // of the others.
        stopAllMediaPlayers();

        stopRingtone();

        stopTheVibrationManager();
    }

    public void stopTheVibrationManager()
    {
        // Cancels through the singleton instead of the static field, so vibration started by an
        // earlier service instance is stopped too.
        VibrationManager.getInstance(this.getApplicationContext()).cancel();
        vibrationManager = null;
    }

    public void stopRingtone()
    {
        // The null check makes repeated stop calls harmless; the null reset forces the next
        // ringtone request to fetch a fresh Ringtone.
        if (ringtone != null)
        {
            ringtone.stop();
            ringtone = null;
        }
    }
    //--------------------------------------------------------------------------

    private void discardMediaPlayer(int streamType) {
        // Expects an entry for streamType to be present; the entry is read, released and removed
        // in that order.
        returnTheAudioManager();

        MediaPlayer player = mediaPlayers.get(streamType);
        player.release();
        mediaPlayers.remove(streamType);
    }

    private void returnTheAudioManager() {

        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        // Puts the device audio back to normal mode with the speaker off whenever any player is
        // discarded.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(false);
    }
    //--------------------------------------------------------------------------

    public void playSound(int resource, boolean loop) {
        // Uses the notification stream with no other setting changed.
        this.playSound(resource, AudioManager.STREAM_NOTIFICATION, loop);
    }

    public void playSound(final int resource, final int streamType, final boolean loop) {

        // Clears any player already on this stream, so putIfAbsent below normally inserts a fresh
        // MediaPlayer.
        stopAMediaPlayer(streamType);

        try {
            Uri uri = Uri.parse("android.resource://com.belrarex.zula/raw/" + getResources().getResourceEntryName(resource));

            Log.d(PLAYER_TAG,"playSound(" + uri + ")");

            // Create a new media player if necessary
            mediaPlayers.putIfAbsent(streamType,new MediaPlayer());
            // Read back from the map so the player used is whichever is stored for the stream.
            final MediaPlayer player = mediaPlayers.get(streamType);

            player.setDataSource(this, uri);

            AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

            // Volume index of the stream; 0 means the user muted it.
            int ringVolume = audioManager.getStreamVolume(streamType);
            // On a muted stream the player gets its data source but is never prepared or started.
            // It stays in the map until the next stopAMediaPlayer, which skips stop() because
            // isPlaying() is false and then discards it.
            if (ringVolume!=0) {
                // The stream's volume index is passed as both the left and right volume.
                player.setVolume(ringVolume, ringVolume);

                player.setAudioStreamType(streamType);

                player.setLooping(loop);
                // prepare() is synchronous, so the calling thread (normally the notification
                // thread) blocks until the sound is loaded; start() follows at once.
                player.prepare();
                player.start();
            }

            // The three listeners are attached after the synchronous prepare and start above.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.d(Definitions.LOG_TAG, "onPrepared - Ringtone");
                    player.setLooping(loop);
                    player.start();
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    // A looping player never completes, so only one-shot sounds are discarded
                    // here; looping ones wait for stopAMediaPlayer or stopAllMediaPlayers.
                    if (!loop) {
                        discardMediaPlayer(streamType);
                    }
                }
            });

            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.e(Definitions.LOG_TAG, "Error on ringtone player " + what);
                    // Frees the stream's slot so the next playSound on that stream starts clean.
                    discardMediaPlayer(streamType);

                    // Returning false reports the error as not handled.
                    return false;
                }
            });
        } catch (Exception e) {
            // Any failure while setting up, such as a bad resource id or data source, is only
            // logged and nothing plays.
            Log.e(Definitions.LOG_TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Stops all sound on the calling thread instead of queuing it. Clearing the field makes the
     * next PlayNotificationTone start a new thread.
     */
    private void StopNotificationTone()  {
        stopSound();

        // Interrupt the notification thread (so we will not respond to new notifications)
        if (notificationTask != null) {
            notificationTask.interrupt();
            notificationTask = null;
        }
    }

    private void PlayNotificationTone(final String sound) {

        // The message object is the requested sound name, passed through StrUtils.nullSafe; the
        // thread later compares it against the "StopSound" and "StopRinging" control strings.
        final Message message=new Message();
        message.obj=StrUtils.nullSafe(sound);

        // Reusing the running thread keeps all playback on one thread in arrival order.
        if (notificationTask!=null) {
            notificationTask.postMessage(message);
        } else {
            // Uses the application context, which the thread holds for the ringtone and preference
            // lookups.
            notificationTask = new PlayNotificationTask(getApplicationContext());

            // The first message is posted from inside run(), after the thread's Handler exists.
            // The runnable reads the static field when it runs, not when it is created.
            notificationTask.setOnReadyListener(new Runnable() {
                @Override
                public void run() {
                    notificationTask.postMessage(message);
                }
            });

            // start() must come after setOnReadyListener, because run() calls the listener without
            // a null check.
            notificationTask.start();
        }
    }

    //--------------------------------------------------------------------------
    // The notification thread
    public class PlayNotificationTask extends Thread {
        /**
         * An inner class, so the playback calls here act on the service instance that started the
         * thread; the mediaPlayers map is shared by all instances.
         */
        public Context context = null;
        /**
         * Must be set before start(); run() calls it once, right after the handler is created.
         */
        private Runnable onReadyListener;
        /**
         * Created in run() on this thread and null until then; postMessage polls this field.
         */
        private Handler handler = null;

        /**
         * The context is stored for the ringtone and preference lookups.
         */
        public PlayNotificationTask(Context context) {
            this.context = context;
        }

        /**
         * Polls every 10 ms until run() has created the handler. When called from the ready
         * listener, the handler already exists and the loop is skipped.
         */
        public void postMessage(Message message) {
            // Wait until the thread's handler is ready
            while (handler==null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {

                    handler = new Handler();
                }
            }
            // Queues the message to the handler, so it is handled later on the thread that created
            // the handler.
            handler.sendMessage(message);
        }

        /**
         * A case-insensitive starts-with test: checkPrefix("Conference_short", "conference") is
         * true because indexOf returns 0. The same text matches "conference_short" too, which is
         * why playSoundByType tests the longer prefix first.
         */
        private boolean checkPrefix(String str, String start) {

            return str.toLowerCase().indexOf(start.toLowerCase()) == 0;
        }

        /**
         * Plays only when the "prefsNotificationsSound" preference is on, defaulting to true when
         * it is unset.
         */
        private void playSystemNotification() {
            // Get default notification tone
            boolean allowTone = Preferences.getBooleanPref(this.context, "prefsNotificationsSound", true);
            if(allowTone){
                // The system default notification URI may be null, and then nothing is played.
                Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (notificationUri!=null) {
                    // Play the tone
                    playRingtoneWithRingtoneManager(notificationUri);
                }
            }
        }

        /**
         * Plays the system default ringtone through the shared static ringtone, which stopRingtone
         * stops.
         */
        private void playDefaultRingtone() {
            // Play default ring tone
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (ringtoneUri!=null) {
                // Play the tone
                playRingtoneWithRingtoneManager(ringtoneUri);
            }
        }

        /**
         * Shares the static ringtone, so a ringtone and a notification tone never play at once;
         * the later request restarts the same cached Ringtone.
         */
        private void playRingtoneWithRingtoneManager(Uri ringtoneUri) {

            if (ringtone==null) {
                ringtone =
                        RingtoneManager.getRingtone(context, ringtoneUri);
            }
            if (ringtone != null) {
                // Stopping first makes the tone restart from the beginning instead of overlapping.
                if (ringtone.isPlaying()) {
                    ringtone.stop();
                }
                ringtone.play();
            }
        }

        //----------------------------------------------
        public void run() {
            // Get messages from UI thread
            Looper.prepare();
            // Created after Looper.prepare(), so this handler is bound to this thread's looper and
            // handleMessage runs here.
            handler = new Handler() {
                public void handleMessage(Message msg) {
                    // Got a message!

                    if (msg.obj.equals("StopSound")) {
                        stopSound();
                    } else if (msg.obj.equals("StopRinging")) {
                        stopRinging();
                    } else {
                        handlePlayback((String) msg.obj);
                    }
                }
            };

            // Runs after the handler is set, so the listener's postMessage returns without
            // polling.
            onReadyListener.run();

            // Blocks for the life of the thread, handling queued messages one by one.
            Looper.loop();
        }

        private void handlePlayback(String requestedSound) {
            // Ringer mode and audio mode are read for each message, so changes the user makes
            // between notifications take effect.
            AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            int ringerMode = am.getRingerMode();
            int phoneState = am.getMode();

            // In normal mode during a call nothing happens; vibrate mode only vibrates; silent
            // mode does nothing.
            if ((ringerMode == AudioManager.RINGER_MODE_NORMAL) && (phoneState!=AudioManager.MODE_IN_CALL)) {      // Ringer in normal mode and not  in a call
                playSoundByType(requestedSound, phoneState);
            } else if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                doTheVibration(requestedSound);
            }
        }

        private void doTheVibration(String requestedSound) {

            boolean longVibration;

            // Cancels the vibration still running from an earlier request before starting a new
            // pattern.
            if (vibrationManager!=null) { // have a previous vibrationManager - need to stop it
                vibrationManager.cancel();
            }
            // Obtained from the singleton, so the cancel in stopTheVibrationManager reaches this
            // same manager.
            vibrationManager = VibrationManager.getInstance(getApplicationContext());

            // Use a longer pattern for conference and incoming calls
            longVibration = checkPrefix(requestedSound, "conference") || requestedSound.equals("incoming");

            // The long pattern is used for any "conference..." sound or an exact, case-sensitive
            // "incoming"; "incoming_x" gets the short 800 ms buzz, even though playSoundByType
            // treats it as incoming.
            if (longVibration) {

              // The long pattern is passed together with the argument 3.
              vibrationManager.vibrate(new long[] {
                      200, 200, 200, 200, 200, 200,
                      500, 600, 200, 600, 200, 600, 500,
                      200, 200, 200, 200, 200,
                      1000 },
                      3);
            } else {
                // Short vibration for other notifications
                vibrationManager.vibrate(800);
            }
        }

        /**
         * The tests run in order and the first match wins. When the phone is ringing, announce,
         * outgoing, ping, whoosh and the system notification fallback are skipped, while
         * conference, incoming and the zula and disconnect sounds still play.
         */
        private void playSoundByType(String requestedSound, int phoneState) {
            // While the phone is ringing, some of the tones are skipped
            boolean ringing = phoneState == AudioManager.MODE_RINGTONE;

            // Tested before "conference" because "conference" is also a prefix of
            // "conference_short".
            if (checkPrefix(requestedSound, "conference_short")) {
                playSound(R.raw.conference_short, false);
            } else if (checkPrefix(requestedSound, "conference")) {
                playSound(R.raw.conference, false);
            } else if (checkPrefix(requestedSound, "announce") && !ringing) {
                playSound(R.raw.announce, false);
            } else if (checkPrefix(requestedSound, "incoming")) {
                // The only looping sound, played on STREAM_RING so that stopRinging or a
                // StopRinging message ends it.
                playSound(R.raw.ringtone_bg, AudioManager.STREAM_RING, true);
            } else if (checkPrefix(requestedSound, "outgoing") && !ringing) {
                playSound(R.raw.outgoing, false);
            } else if (checkPrefix(requestedSound, "ping") && !ringing) {
                playSound(R.raw.ping, false);
            } else if (checkPrefix(requestedSound, "whoosh") && !ringing) {
                playSound(R.raw.whoosh, false);
            } else if (checkPrefix(requestedSound, "create_zula")) {
                playSound(R.raw.create_zula, false);
            } else if (checkPrefix(requestedSound, "delete_zula")) {
                playSound(R.raw.delete_zula, false);
            } else if (checkPrefix(requestedSound, "disconnect")) {
                playSound(R.raw.disconnect, false);
            } else if (requestedSound.equals("DefaultRingtone")) {
                // An exact "DefaultRingtone" plays the system ringtone. After it, any other
                // non-empty unmatched name falls back to the system notification tone, as long as
                // the phone is not ringing.
                playDefaultRingtone();
            } else if (requestedSound.length() > 0 && !ringing) {
                // A named sound or default notification
                playSystemNotification();
            }
        }

        /**
         * Must be called before start().
         */
        public void setOnReadyListener(Runnable onReadyListener) {
            this.onReadyListener = onReadyListener;
        }
    }
    //-----------------------------------------------------------------------------------------

    // Called when a GCM message is received
    @Override
    protected void onHandleIntent(Intent intent) {

        // Preferences are read and written through the application context.
        final Context context = this.getApplicationContext();

        // Check if this is a request to play a sound (instead of simple display of notification payload)
        try {
            // A null action throws NullPointerException, which is caught below, so the intent then
            // goes on to normal push handling.
            if (intent.getAction().equals("com.belrarex.zula.PLAY_SOUND")) {
                // The SoundType extra is queued as is; a missing extra goes through
                // PlayNotificationTone's nullSafe wrapping.
                String soundType = intent.getStringExtra("SoundType");
                PlayNotificationTone(soundType);
                return;
            }
        }
        catch (NullPointerException e) {
            // Avoid a null pointer when getAction() result is null

        }

        // Intents without extras are logged and dropped.
        Bundle extras = intent.getExtras();
        if (extras==null) {
            Log.d(Definitions.NOTIF_TAG, "dbg: ### GCM NOTIFICATION for extra==null");
            return;
        }
        // Both values are JSON text. Only aps is checked here; payload is parsed later.
        String aps = extras.getString("aps");
        String payload = extras.getString("payload");

        // Handling stops when StrUtils.allValid rejects aps.
        if (!StrUtils.allValid(aps)) {
            return;
        }

        Log.d(Definitions.LOG_TAG, "APS: " + aps);
        Log.d(Definitions.LOG_TAG, "PAYLOAD: " + payload);

        // Make sure you ignore duplicate messages
        long timeNow = System.currentTimeMillis();
        // The stored aps, payload and time come from the last accepted message.
        String oldAps = Preferences.getStringPref(context, "lastGcmAps", "");

        String oldPayload = Preferences.getStringPref(context, "lastGcmPayload", "");

        // Returns 0 when nothing was stored yet, so the first message can never fall inside the
        // repeat window.
        long oldTime = GcmIntentService.getLastGcmTime(context);
        if (aps.equalsIgnoreCase(oldAps)) {
            if (payload.equalsIgnoreCase(oldPayload)) {
                // A message is dropped only when aps and payload both match, ignoring case, and
                // arrive within 1500 ms. Example: one accepted at 10,000 ms; an identical one at
                // 11,200 ms gives 1,200 < 1,500 and is dropped; at 11,600 ms it is handled.
                // Dropped messages do not update the stored time.
                if ( timeNow - oldTime < 1500 ) {
                    // Possible duplicate message
                    Log.d(Definitions.NOTIF_TAG,"Duplicate aps:"+ aps);
                    Log.d(Definitions.NOTIF_TAG,"Received payload:"+ payload);
                    return;
                }
            }
        }
        // else
        Preferences.setStringPref(context, "lastGcmAps", aps);
        Preferences.setStringPref(context, "lastGcmPayload", payload);
        markLastPushNotificationTime(context);

        Log.i(Definitions.NOTIF_TAG,"Received aps:"+ aps);
        Log.i(Definitions.NOTIF_TAG,"Received payload:" + payload);

        try {
            // A JSONException from either parse ends handling silently through the outer catch.
            JSONObject apsJson = new JSONObject(aps);
            JSONObject payloadJson = new JSONObject(payload);
            String sound = JsonParser.getString(apsJson, "sound");
            String t = JsonParser.getString(payloadJson, "t");
            String u = JsonParser.getString(payloadJson, "u");
            String g = JsonParser.getString(payloadJson, "g");
            // Gives -1 when "badge" is missing or not an int; only values of 0 or more replace the
            // stored unread count.
            int badge = GetIntFromDict(apsJson, "badge");
            if (badge >= 0) {
                Preferences.setIntPref(context, "unreadNotificationsCount", badge);
            }

            String alert = JsonParser.getString(apsJson,"alert");

            // Runs for every accepted message that parses, including ones with an empty type.
            refreshNotificationData();
            // A null or empty type ends handling after the refresh.
            if (t!=null) {
                if (t.length()>0) {

                    // Map a missed group call to the "G" type
                    // Must be above the interesting types check
                    if (t.equalsIgnoreCase("group_call_missed")) {
                        // The replacement "G" is uppercase, so it is not matched by the lowercase
                        // 'g' tests below.
                        t = "G";
                    }

                    // Check interesting types
                    if (t.charAt(0) != '2') {

                        // 'c' starts the tone and tells an open stream that a group call starts;
                        // none of the screen handling below runs for it.
                        if (t.charAt(0) == 'c') {
                            // Start a GCM incoming call sound
                            PlayNotificationTone(sound);
                            // For 'c' the tone always plays; the broadcast is sent only when the
                            // stored screen is "Stream".
                            if (Preferences.getStringPref(context, "nowInScreen", "").equalsIgnoreCase("Stream"))
                                sendBroadcast(new Intent("com.belrarex.zula.confCallStarting"));
                        } else {

                            // Stop the incoming call sound when a hang up notification has been received
                            if (t.charAt(0) == 'h') {
                                // Ends the incoming sound and removes the notification with id 99,
                                // then screen handling continues.
                                StopNotificationTone();
                                NotificationManager messageNM = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                                // The call's notification is cancelled through the system
                                // NotificationManager.
                                messageNM.cancel(99);
                            }

                            // Play notification sound for outgoing calls
                            if (t.charAt(0) == 'o') {
                                // Uses the same sound path as 'c', but screen handling continues
                                // afterward.
                                PlayNotificationTone(sound);
                            }

                            // Ignore gcm's produced as a side effect of my own activity
                            String userId = Preferences.getStringPref(this, "userId", "");
                            // For these seven types, a message whose "u" equals the stored userId
                            // skips all screen handling; other types, such as 'h', still go on.
                            if (u.equalsIgnoreCase(userId) && (t.charAt(0) == 'w' || t.charAt(0) == 'p' || t.charAt(0) == 'i' || t.charAt(0) == 'j' || t.charAt(0) == 'l' || t.charAt(0) == 'd' || t.charAt(0) == 'g')) {

                                // Ignore this gcm notification
                                Log.d(Definitions.NOTIF_TAG, "dbg: ### Ignoring notification (from myself) ###");
                            } else {

                                // The current screen name stored in preferences decides which
                                // branches below apply.
                                String nowIn = Preferences.getStringPref(context, "nowInScreen", "");

                                // Check if user is in an incoming conference call
                                if (nowIn.equalsIgnoreCase("incomingConfCall") && t.charAt(0) == 'h') {
                                    // Tells an open incoming-call screen that the call is over.
                                    Intent i = new Intent();
                                    i.setAction("com.belrarex.zula.confCallEnded");
                                    sendBroadcast(i);
                                }

                                // On the Stream screen, 'h' and any 'u' or 'w' in the current
                                // group are handed to the stream activity and handling ends. A 'u'
                                // or 'w' in another group falls through with no counter broadcast;
                                // other types get a counter broadcast.
                                if (nowIn.equalsIgnoreCase("Stream")) {
                                    // Check if we have a notification about a new group conference call
                                    if (t.charAt(0) == 'c') {
                                        // Do it in the stream activity
                                        Intent i = new Intent();
                                        i.setAction("com.belrarex.zula.confCallStarting");
                                        sendBroadcast(i);
                                        return;
                                    }

                                    // Check if we have a notification about a group conference ending
                                    if (t.charAt(0) == 'h') {
                                        // Do it in the stream activity
                                        Intent i = new Intent();
                                        i.setAction("com.belrarex.zula.confCallEnded");
                                        sendBroadcast(i);
                                        return;
                                    }

                                    // Check if this is a notification of a new message in the curr group
                                    if (t.charAt(0) == 'u' || t.charAt(0) == 'w') {
                                        // Compared with "g" ignoring case; an empty stored id only
                                        // matches an empty group.
                                        String currGroupId = Preferences.getStringPref(context, "nowInGroupId", "");
                                        if (g.equalsIgnoreCase(currGroupId)) {
                                            // Do it in the stream activity
                                            Intent i = new Intent();
                                            i.setAction("com.belrarex.zula.refreshStream");
                                            sendBroadcast(i);
                                            return;
                                        }
                                    } else {
                                        // Not for stream - need to flag
                                        Intent i = new Intent();
                                        // After this broadcast, handling continues to the checks
                                        // below.
                                        i.setAction("com.belrarex.zula.refreshStreamCounter");
                                        sendBroadcast(i);
                                    }
                                }
                                else {
                                    // Away from the Stream screen, a wall post in the stored group
                                    // only sets a flag for the next time the stream is shown.
                                    if (t.charAt(0) == 'w') {
                                        String currGroupId = Preferences.getStringPref(context, "nowInGroupId", "");
                                        if (g.equalsIgnoreCase(currGroupId)) {
                                            Preferences.setBooleanPref(context, "needRefreshStream", true);
                                        }
                                    }
                                }

                                // On MyZulas, types d, w, g and K trigger a refresh. All but 'w'
                                // then stop, so only wall posts go on to the popup and sound;
                                // other types just update the counter.
                                if (nowIn.equalsIgnoreCase("MyZulas")) {

                                    if (t.charAt(0) == 'd' || t.charAt(0) == 'w' || t.charAt(0) == 'g' || t.charAt(0) == 'K') {
                                        // Update the zulas
                                        Intent i = new Intent();
                                        i.setAction("com.belrarex.zula.refreshZulas");
                                        sendBroadcast(i);

                                        if (t.charAt(0) == 'w')
                                        {
                                            // For new stream messages we need to also mark the update for other tabs (stream)
                                            // Do nothing
                                        }
                                        else {
                                            return;
                                        }
                                    } else {
                                        // Update the counters for myzulas
                                        Intent i = new Intent();
                                        i.setAction("com.belrarex.zula.refreshMyZulasCounter");
                                        sendBroadcast(i);
                                    }
                                }
                                else {
                                    // Away from MyZulas, the same four types set a flag so that
                                    // screen reloads later.
                                    if (t.charAt(0) == 'd' || t.charAt(0) == 'w'|| t.charAt(0) == 'g' || t.charAt(0) == 'K') {
                                        // Need to refresh the MyZulas later
                                        Preferences.setBooleanPref(context, "needRefreshMySpaces", true);
                                    }
                                }

                                // On Chat, a 'p' message always stops here; the chat screen is
                                // refreshed only when "u" matches the open chat.
                                if (nowIn.equalsIgnoreCase("Chat")) {
                                    // Check if this is a notification of a new message in the curr chat
                                    if (t.charAt(0) == 'p') {
                                        String currChatId = Preferences.getStringPref(context, "nowInChatId", "");
                                        if (u.equalsIgnoreCase(currChatId)) {
                                            // Do it in the chat activity
                                            Intent i = new Intent();
                                            i.setAction("com.belrarex.zula.refreshChat");
                                            sendBroadcast(i);
                                        }
                                        return;   // No extra notification for chat messages while in chat
                                    }
                                } else {
                                    // Away from Chat, a message for the stored chat id sets a flag
                                    // so that chat reloads later.
                                    if (t.charAt(0) == 'p') {
                                        String currChatId = Preferences.getStringPref(context, "nowInChatId", "");
                                        if (u.equalsIgnoreCase(currChatId)) {
                                            Preferences.setBooleanPref(context, "needRefreshChat", true);
                                        }
                                    }
                                }

                                // On the notifications or Events screen, the screen is only
                                // refreshed; no sound or popup is produced.
                                if (nowIn.equalsIgnoreCase("notifications")) {
                                    // Simply refresh this screen
                                    Intent i = new Intent();
                                    i.setAction("com.belrarex.zula.refreshNotifications");
                                    sendBroadcast(i);
                                } else {

                                    if (nowIn.equalsIgnoreCase("Events")) {
                                        // Simply refresh this screen
                                        Intent i = new Intent();
                                        i.setAction("com.belrarex.zula.refreshEvents");
                                        sendBroadcast(i);
                                    } else {

                                        // We need to refresh the events datamodel (counter)

                                        Preferences.setBooleanPref(context, "needRefreshEvents", true);

                                        // And handle notifications
                                        // Play sound (if permitted)
                                        if (Preferences.getBooleanPref(context, "prefsNotificationsSound", true)) {

                                            // Limit how often a notification sound is played
                                            if ((timeNow - Preferences.getLongPref(context, "lastGcmSound", 0)) > Definitions.minTimeBetweenPings) {
                                                // The stored time changes only when a sound actually
                                                // plays, so the gap is measured from the last sound
                                                // played, not the last message.
                                                PlayNotificationTone(sound);
                                                Preferences.setLongPref(context, "lastGcmSound", timeNow);
                                            }
                                        }

                                        // Show a notification drawer/popup
                                        String[] parts = alert.split("\n", 2);
                                        // alert is split at the first newline only. For example
                                        // "Title\nLine one\nLine two" gives subject "Title" and
                                        // text "Line one\nLine two"; an alert with no newline
                                        // becomes the subject with empty text.
                                        String alertSubject = "";
                                        String alertText = "";
                                        if (parts.length > 1) {
                                            alertSubject = parts[0];
                                            alertText = parts[1];
                                        } else {
                                            alertSubject = alert;
                                        }

                                        String alertSubtext = "Tap to view notifications";
                                        // A badge of 3 gives "You have 3 unread notifications"; a
                                        // badge of -1, 0 or 1 keeps the default subtext.
                                        if (badge > 1) {
                                            alertSubtext = String.format("You have %d unread notifications", badge);
                                        }

                                        // The group id wins over the user id as the key. "w" types
                                        // become wall posts and other group messages admin
                                        // messages; "p" types become chats and other user messages
                                        // admin messages. With neither id, the key stays null and
                                        // the type NONE.
                                        String key = null;
                                        Notifications.MessageType messageType = Notifications.MessageType.NONE;
                                        if (StrUtils.allValid(g)) {
                                            key = g;
                                            if (StrUtils.allValid(t) && t.startsWith("w")) {
                                                messageType = Notifications.MessageType.WALL_POST;
                                            } else {
                                                messageType = Notifications.MessageType.GROUP_ADMIN_MESSAGE;
                                            }
                                        } else if (StrUtils.allValid(u)) {
                                            key = u;
                                            if (StrUtils.allValid(t) && t.startsWith("p")) {
                                                messageType = Notifications.MessageType.USER_CHAT;
                                            } else {
                                                messageType = Notifications.MessageType.USER_ADMIN_MESSAGE;
                                            }
                                        }

                                        if (StrUtils.allValid(key)) {
                                            // Only keyed messages refresh a stream cache.
                                            refreshStream(key);
                                        }

                                        // Posted even when the key is null.
                                        Notifications.getInstance().postNotification(context, key, messageType, alert, alertSubject, alertText, alertSubtext);
                                    }
                                }
                            }
                        }
                    }
                }
            }

        } catch (JSONException ignore) {
        }
    }

    /**
     * Public and static so other code can read the last accepted push time without a service
     * instance.
     */
    public static long getLastGcmTime(Context context) {
        return Preferences.getLongPref(context, "lastGcmTime", 0);
    }

    /**
     * Written only for accepted messages, which makes the repeat window start from the last
     * handled message.
     */
    private void markLastPushNotificationTime(Context context) {
        // Save the current time
        Preferences.setLongPref(context, "lastGcmTime", System.currentTimeMillis());
    }

    /**
     * Builds a cache for the key, refreshes its newest end and asks it to shut down once the
     * refresh finishes.
     */
    private void refreshStream(final String key) {
        StreamSlidingWindowCache streamDataModel = new StreamSlidingWindowCache(this, key, false);
        streamDataModel.refreshLatestEdge(true, false);
        streamDataModel.shutdownWhenDone();
    }

    /**
     * Each result from the notification data model is passed to callSpeechListener with this
     * service as the context.
     */
    private void refreshNotificationData() {
        // Kept in a field: the data model holds its listener weakly.
        OldNotificationDataModelPatch.getInstance().postRefresh(
                this,
                null,
                true,
                notificationListener = new OldNotificationDataModelPatch.OnNotificationListener() {
                    @Override
                    public void onResultsReady(TransportResult result,
                                               final boolean finalResult,
                                               boolean fromCache) {
                        callSpeechListener(result,GcmIntentService.this);
                    }
                });
    }

    /**
     * Returns -1 when the key is absent or not convertible to an int.
     */
    private int GetIntFromDict(JSONObject dict,String name) {
        int x = -1;
        try {
            x = dict.getInt(name);
        } catch (JSONException ignore) {
        }
        return x;
    }

    private void callSpeechListener(final TransportResult result,final Context context){
        // Nothing is spoken unless the result succeeded and the speechEnabled feature flag is on.
        if (result.isSuccess()
                && Definitions.features.speechEnabled) {
            // Run on the main thread
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Any failure, such as an empty posts list or a missing field, is swallowed
                    // and nothing is spoken.
                    try {
                        // Check engine is ready, if not instantiate it
                        if (speechEngine == null) {
                            // Created lazily on the main thread and reused by later results of
                            // this service instance.
                            speechEngine = new SpeechEngine(context);
                        }

                        // Gets the first post
                        final List<JSONObject> posts = JsonParser
                                .parseJsonArray(result.getJsonObject(),
                                        "posts", JSONObject.class);
                        // Only the first post is considered; posts after it are ignored.
                        final JSONObject firstPost = posts.get(0);
                        // Get text from activity
                        String textToSpeak = firstPost.getString("from_name") +
                                " Says " +
                                firstPost.getJSONObject("content").
                                        getString("text");

                        // Speak only unread posts
                        if (!firstPost.getBoolean("read"))
                            speechEngine.speak(textToSpeak);
                    } catch (Exception ignore) {
                    }
                }
            });
        }
    }
}
