package com.belrarex.zula.voice.screens.button_handlers;

import android.view.View;

import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.belrarex.zula.utils.threading.LooperThread;

/**
 * Ends the running call; the call screen closes on the resulting call status.
 */
public class OnHangup extends ButtonHandler {

    public OnHangup(LooperThread looperThread) {
        super(looperThread);
    }

    @Override
    protected void work(View view) {
        SCCoreFacade.instance().hangup();
    }
}
