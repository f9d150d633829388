package com.belrarex.zula.voice.screens.button_handlers;

import android.view.View;

import com.belrarex.zula.voice.c2call_wrapper.C2CallInterface;
import com.belrarex.zula.utils.threading.LooperThread;

/**
 * Takes the ringing call by calling its far end (the caller, or the group of a group call), as
 * the voice layer joins calls.
 */
public class OnAnswerCall extends ButtonHandler {

    private final boolean isGroup;
    private final String id;

    public OnAnswerCall(LooperThread looperThread, boolean isGroup, String id) {
        super(looperThread);
        this.isGroup = isGroup;
        this.id = id;
    }

    @Override
    protected void work(View view) {
        C2CallInterface.attemptCall(view.getContext(), id, false, isGroup);
    }
}
