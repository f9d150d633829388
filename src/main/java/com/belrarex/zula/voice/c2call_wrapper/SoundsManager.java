/*
 * Process-wide singleton that coordinates two sound sources: the app's Sounds requests (incoming
 * ringtone, disconnect) and the SDK media facade's ring-back tone. Two flags record what was last
 * started, so ring-back is started and stopped at most once per cycle. The same flags let callers
 * ask whether the ringtone is on. Public signal methods except the disconnect sound return this
 * for chaining.
 */
package com.belrarex.zula.voice.c2call_wrapper;

import android.content.Context;
import android.util.Log;

import com.belmevia.sdk.pub.facade.SCMediaFacade;
import com.belrarex.zula.utils.Sounds;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.util.Arrays;

public class SoundsManager {

    private static final SoundsManager instance = new SoundsManager();

    private boolean isRingBackActive = false;
    private boolean isRingtonePlaying = false;

    private SoundsManager(){
    }

    public static SoundsManager getInstance() {
        return instance;
    }

    public SoundsManager signalForRingingCall( Context c ) {

        // Ring-back is stopped first, so the ringtone and the ring-back tone are not heard
        // together.
        stopRingBack();

        isRingtonePlaying = true;
        logCommand("start ringing");
        Sounds.sendSoundRequest(c, "incoming");
        return this;
    }

    public SoundsManager signalForRingBack( Context c ) {

        isRingtonePlaying = false;

        Sounds.stopSound( c );
        logCommand("stop ringing");

        // The guard keeps repeated ring-back signals from calling startRinging again while it is
        // already active.
        if ( !isRingBackActive ) {
            isRingBackActive = true;
            SCMediaFacade.instance().startRinging();
        }
        return this;
    }

    public SoundsManager stopSounds( Context c ) {
        isRingtonePlaying = false;

        logCommand("stop sounds");

        stopRingBack();
        Sounds.stopSound( c ); // stop zulas sounds
        return this;
    }

    public SoundsManager stopRingingIn( Context c ) {

        logCommand("stop ringing in");
        // Only the ringtone flag is cleared; ring-back state is left as it was.
        isRingtonePlaying = false;

        Sounds.stopRinging( c );
        return this;
    }

    private void stopRingBack() {

        logCommand("stop ringing back");

        // When no ring-back was started, no SDK call is made, so this is harmless to call
        // repeatedly.
        if ( isRingBackActive ) {
            SCMediaFacade.instance().stopRinging();
            isRingBackActive = false;
        }
    }

    public boolean isRingtonePlaying(){
        // The flag reflects the last command issued here, not a check of actual playback.
        logCommand("is ringtone playing?", String.valueOf(isRingtonePlaying));
        return isRingtonePlaying;
    }

    private void logCommand( String command, String ... data ){
        // Any extra data values are joined with commas after the colon.
        Log.d("SoundManager", command+":"+ StrUtils.join(",", Arrays.asList(data)));
    }

    public void signalForDisconnectSound(Context applicationContext) {
        // Neither flag is touched by the disconnect sound.
        Sounds.sendSoundRequest(applicationContext, "disconnect");
    }
}
