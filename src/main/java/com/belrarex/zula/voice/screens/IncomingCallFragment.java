/*
 * Answer and reject buttons for an incoming call. The group flag and group id are read from the
 * arguments and passed to OnAnswerCall. Both handlers report back here: the pressed button is
 * dimmed at once, and the fragment removes itself when the handler is done.
 */
package com.belrarex.zula.voice.screens;

import android.view.View;
import android.view.ViewGroup;

import com.belrarex.zula.R;
import com.belrarex.zula.voice.screens.button_handlers.ButtonHandler;
import com.belrarex.zula.voice.screens.button_handlers.OnAnswerCall;
import com.belrarex.zula.voice.screens.button_handlers.OnRejectCall;

public class IncomingCallFragment extends CallFragment implements ButtonHandler.Listener {

    @Override
    protected void onViewCreated(ViewGroup view) {
        // A missing GROUP_ID_EXTRA reads as null, and a missing IS_GROUP_EXTRA as false.
        String id = getArguments().getString(GROUP_ID_EXTRA);
        boolean isGroup = getArguments().getBoolean(IS_GROUP_EXTRA, false);
        // These handlers are set directly, not through registerItems, so they are not refreshed on
        // resume.
        view.findViewById( R.id.answerButton ).setOnClickListener( new OnAnswerCall( looperThread, isGroup, id ).setListener( this ) );
        view.findViewById( R.id.rejectButton ).setOnClickListener( new OnRejectCall(looperThread).setListener( this ) );
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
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
        try {
            // If the fragment is already detached, getFragmentManager() is null and the resulting
            // exception is swallowed, so the removal is skipped.
            getFragmentManager().beginTransaction().remove(IncomingCallFragment.this).commit();
        } catch ( NullPointerException e ) {

        }
    }
}
