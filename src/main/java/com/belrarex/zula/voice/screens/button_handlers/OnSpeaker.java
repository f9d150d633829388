/*
 * Keeps no state of its own: a click flips the system speakerphone through AudioManager on the
 * looper thread, and each refresh reads the system's current setting back onto the button.
 */
package com.belrarex.zula.voice.screens.button_handlers;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import com.belrarex.zula.utils.threading.LooperThread;

/**
 * Switches the loudspeaker on and off; the button shows selected while it is on.
 */
public class OnSpeaker extends ButtonHandler {

    public OnSpeaker(LooperThread looperThread) {
        super(looperThread);
    }

    private static AudioManager audioManager(View view) {
        return (AudioManager) view.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    protected void work(View view) {
        AudioManager audioManager = audioManager(view);
        // Reads and then inverts the live setting, so a change made outside the button is
        // honoured: if the speaker is already on, the next click turns it off.
        audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
    }

    @Override
    public void onRefresh() {
        if (view != null) view.setSelected(audioManager(view).isSpeakerphoneOn());
    }
}
