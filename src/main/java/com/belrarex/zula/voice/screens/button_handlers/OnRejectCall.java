package com.belrarex.zula.voice.screens.button_handlers;

import com.belrarex.zula.utils.threading.LooperThread;

/**
 * Turns down the ringing call by hanging it up.
 */
public class OnRejectCall extends OnHangup {

    public OnRejectCall(LooperThread looperThread) {
        super(looperThread);
    }
}
