/*
 * Group-call button panel plus a participant-count badge. The count comes from
 * getParticipantsCount and reaches the badge through updateBadge from three sources: SDK
 * group-call events, a polling Timer, and setCurrentGroupCall, onAttach and onResume. onResume
 * starts the timer and adds the event listener. onPause removes the listener, raises isFinishing
 * and cancels the timer, so the two must stay paired. Badge writes are posted to the UI thread and
 * skipped when the activity or view is gone.
 */
package com.belrarex.zula.voice.screens;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belmevia.sdk.pub.common.SCGroupCall;
import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.belmevia.sdk.pub.facade.SCEventListenerFacade;
import com.belrarex.zula.R;
import com.belrarex.zula.voice.screens.button_handlers.ButtonHandler;
import com.belrarex.zula.voice.screens.button_handlers.OnHangup;
import com.belrarex.zula.voice.screens.button_handlers.OnMute;
import com.belrarex.zula.voice.screens.button_handlers.OnParticipants;
import com.belrarex.zula.voice.screens.button_handlers.OnSpeaker;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements a group call that has a group badge etc..
 */
public class InGroupCallFragment extends CallFragment implements ButtonHandler.Listener {

    /**
     * Changed only by setCurrentGroupCall, and only while attached. It is read by onResume,
     * onAttach and each poll.
     */
    private SCGroupCall currentGroupCall;
    /**
     * A new Timer is created on each resume; a cancelled java.util.Timer cannot schedule again.
     */
    public Timer timer;

    /**
     * A single instance is kept so that the same object is added in onResume and removed in
     * onPause.
     */
    public C2CallListener memberListener = new C2CallListener();
    /**
     * This flag is checked on the main thread by each poll. A poll already posted before the pause
     * then does not update the badge.
     */
    private boolean isFinishing = false;

    @Override
    protected void onViewCreated(ViewGroup layout) {
        registerItems( layout.findViewById(R.id.callMuteButton), new OnMute(looperThread) );
        registerItems( layout.findViewById(R.id.callSpeakerButton), new OnSpeaker( looperThread ) );
        registerItems( layout.findViewById(R.id.hangupButton), new OnHangup( looperThread ).setListener( this ) );

        // handle the participants button
        View appButton = layout.findViewById( R.id.callParticipantsButton );
        appButton.setClickable( true );
        // The participants button bypasses registerItems, so it is neither refreshed on resume nor
        // dimmed on click.
        appButton.setOnClickListener( new OnParticipants( looperThread ) );
    }

    private class C2CallListener extends SCEventListenerFacade {

        @Override
        public void onGroupCallEvent(final SCGroupCall groupCall) {
            super.onGroupCallEvent( groupCall );

            // handle the member change
            updateBadge( getParticipantsCount( groupCall ) );
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        SCCoreFacade.instance().removeEventListener( memberListener );

        isFinishing = true;
        abortTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        timer = new Timer();
        // The first poll runs 3000 ms after resume, then every 4000 ms: at 3 s, 7 s, 11 s and so
        // on.
        timer.schedule( new PollParticipantsBadge(), 3000, 4000 );

        isFinishing = false;
        SCCoreFacade.instance().addEventListener( memberListener );

        // The badge is refreshed at once instead of waiting for the first poll.
        updateBadge(getParticipantsCount(currentGroupCall));
    }

    public void abortTimer() {
        this.isFinishing = true;
        // timer is null before the first resume. Any exception from cancel is swallowed.
        try {
            if ( timer != null ) {
                timer.cancel();
            }
        } catch (Exception e ) {
            //ignore any annoying exception on timer...
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The view usually does not exist yet at attach time, so updateBadge finds no view and
        // skips; onResume sets the badge later.
        updateBadge( getParticipantsCount( currentGroupCall ) );
    }

    public void setCurrentGroupCall(final SCGroupCall groupCall) {

        Activity activity = getActivity();

        // While detached, the call is ignored and currentGroupCall stays unchanged. A call with an
        // equal group call also does nothing.
        if ( activity != null ) {
            // we always want to initialize the badge in here, and to handle group change
            if ( currentGroupCall == null || !currentGroupCall.equals( groupCall ) ) {
                currentGroupCall = groupCall;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // do the first time
                        TextView badge = (TextView) activity.findViewById(R.id.callParticipantsCount);
                        // This sets the text through the activity's view tree; updateBadge then
                        // sets it again through the fragment's view and makes the badge visible.
                        badge.setText(String.valueOf(getParticipantsCount(groupCall)));
                        updateBadge( getParticipantsCount( groupCall ) );
                    }
                });
            }
        }
    }

    /**
     * Safe to call from any thread, since the view work is posted with runOnUiThread. participants
     * is final so the Runnable can capture it.
     */
    private void updateBadge( final int participants ) {

        if ( getActivity() != null ) {

            getActivity().runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    View myView = getView();

                    // getView() is null before onCreateView and after onDestroyView; the update is
                    // then skipped.
                    if ( myView != null ) {
                        TextView badge = (TextView) myView.findViewById(R.id.callParticipantsCount);
                        badge.setText( String.valueOf( participants ) );
                        // Visibility is forced on each update, so the badge shows from the first
                        // count onward.
                        badge.setVisibility( View.VISIBLE );
                    }
                }
            });
        }
    }

    private class PollParticipantsBadge extends TimerTask {

        public void run() {
            // TimerTask runs on the Timer's own thread. Posting to the main looper keeps the
            // isFinishing check and the read of currentGroupCall on the main thread.
            mainThreadHandler.post(new Runnable() {
                public void run() {
                    if ( !isFinishing ) {
                        updateBadge(getParticipantsCount(currentGroupCall));
                    }
                }
            });
        }
    }

    /**
     * Field initializers run at construction, so this handler exists before onResume schedules any
     * poll.
     */
    public Handler mainThreadHandler = new Handler( Looper.getMainLooper() );

    public int getParticipantsCount( SCGroupCall groupCall ) {
        int count = 0;
        if ( groupCall != null ) {
            count = groupCall.getMembers().size();
        }

        // Traces: a null call while offline gives 0, an empty member list while online gives 1,
        // and three members give 3.
        if ( count == 0 && SCCoreFacade.isOnline() ) {
            count = 1; // assume its you in there...
        }
        return count;
    }

    @Override
    public void immediateIndication(View indicationView) {
        // This has the same effect as disableButton: the view is disabled and dimmed to 0.4 alpha.
        indicationView.setEnabled( false );
        indicationView.setAlpha( 0.4f );
    }

    @Override
    public void doOnThread(View onView) {
        //do nothing here
    }

    @Override
    public void whenDoneDoOnMain(View onView) {
        // Only the hangup handler reports here, so only that button is restored.
        reEnableButton( onView );
    }
}
