/*
 * Base class for the call-screen button panels. onCreate gets the shared VoiceBoot looper thread
 * and reads the layout id from the arguments. onCreateView inflates that layout and hands it to
 * the subclass's onViewCreated(ViewGroup), where buttons are wired. Handlers wired through
 * registerItems are refreshed on every onResume and dropped in onDestroyView.
 */
package com.belrarex.zula.voice.screens;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrarex.zula.utils.threading.LooperThread;
import com.belrarex.zula.utils.threading.LooperThreadRegister;
import com.belrarex.zula.voice.screens.button_handlers.ButtonHandler;

import java.util.ArrayList;

public abstract class CallFragment extends Fragment {

    public static final String FRAGMENT_LAYOUT_EXTRA = "FragmentLayoutExtra";
    public static final String IS_GROUP_EXTRA = "IsGroupExtra";
    public static final String GROUP_ID_EXTRA = "GroupIdExtra";

    int fragmentLayout;

    protected LooperThread looperThread;

    protected ArrayList<ButtonHandler> buttonHandlers = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        looperThread = LooperThreadRegister.getInstance().createOrGet("VoiceBoot");
        // Arguments must be set, as CallFragmentFactory does, or getArguments() is null here. A
        // missing key reads as 0.
        fragmentLayout = getArguments().getInt(FRAGMENT_LAYOUT_EXTRA);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        // Inflating with a null parent means the container argument is unused and the root's
        // layout_* attributes are not applied.
        ViewGroup layout = (ViewGroup) View.inflate(getActivity(), fragmentLayout, null);
        // This calls the abstract one-argument overload, not Fragment.onViewCreated(View, Bundle).
        // It runs before the view is returned.
        onViewCreated(layout);

        return layout;
    }

    protected abstract void onViewCreated(ViewGroup view);

    protected void reEnableButton(View onView) {
        onView.setEnabled( true );
        onView.setAlpha( 1.0f );
    }

    protected void disableButton(View onView) {
        onView.setEnabled( false );
        // An alpha of 0.4 dims the disabled button; reEnableButton restores it to 1.0.
        onView.setAlpha( 0.4f );
    }

    protected void registerItems(View view, ButtonHandler handler) {
        // setView gives the handler its view and returns the listener installed for clicks.
        view.setOnClickListener( handler.setView(view) );
        buttonHandlers.add( handler );
    }

    @Override
    public void onResume() {
        super.onResume();
        for ( ButtonHandler handler: buttonHandlers ) {
            handler.onRefresh();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing stops handlers bound to old views from being refreshed. It also prevents them
        // from piling up when the view is recreated and registerItems runs again.
        buttonHandlers.clear();
    }
}
