package com.belrarex.zula.voice.screens.button_handlers;

import android.view.View;

import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.belrarex.zula.utils.threading.LooperThread;

/**
 * Turns down the ringing call by hanging it up.
 */
public class OnRejectCall extends ButtonHandler {

    public OnRejectCall(LooperThread looperThread) {
        super(looperThread);
    }

    @Override
    protected void work(View view) {
        SCCoreFacade.instance().hangup();
    }
}
