package com.belrarex.zula.voice.screens.button_handlers;

import android.view.View;

import com.belmevia.sdk.pub.facade.SCMediaFacade;
import com.belrarex.zula.utils.threading.LooperThread;

/**
 * Switches the microphone of the call off and on; the button shows selected while muted.
 */
public class OnMute extends ButtonHandler {

    /**
     * Shared by the call screens, so a muted call stays shown as muted when its screen changes.
     */
    private static volatile boolean muted = false;

    public OnMute(LooperThread looperThread) {
        super(looperThread);
    }

    @Override
    protected void work(View view) {
        muted = !muted;
        SCMediaFacade.instance().setMuteMicrophone(muted);
    }

    @Override
    public void onRefresh() {
        if (view != null) view.setSelected(muted);
    }
}
