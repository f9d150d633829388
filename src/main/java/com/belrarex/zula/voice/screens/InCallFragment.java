/*
 * Button panel for a one-on-one call. Mute, speaker and hangup handlers are registered on the
 * shared looper thread. Only hangup reports to this fragment: the button is dimmed when clicked
 * and restored on the main thread when the handler is done.
 */
package com.belrarex.zula.voice.screens;

import android.view.View;
import android.view.ViewGroup;

import com.belrarex.zula.R;
import com.belrarex.zula.voice.screens.button_handlers.ButtonHandler;
import com.belrarex.zula.voice.screens.button_handlers.OnHangup;
import com.belrarex.zula.voice.screens.button_handlers.OnMute;
import com.belrarex.zula.voice.screens.button_handlers.OnSpeaker;

public class InCallFragment extends CallFragment implements ButtonHandler.Listener {

    @Override
    protected void onViewCreated(ViewGroup layout) {
        registerItems( layout.findViewById(R.id.callMuteButton), new OnMute(looperThread) );
        registerItems( layout.findViewById(R.id.callSpeakerButton), new OnSpeaker( looperThread ) );
        // Mute and speaker get no listener here, so they are never dimmed or re-enabled by this
        // fragment.
        registerItems( layout.findViewById(R.id.hangupButton), new OnHangup(looperThread).setListener(this) );
    }

    @Override
    public void immediateIndication(View indicationView) {
        disableButton( indicationView );
    }

    @Override
    public void doOnThread(View onView) {
        //do nothing here
    }

    @Override
    public void whenDoneDoOnMain(View onView) {
        reEnableButton( onView );
    }
}
