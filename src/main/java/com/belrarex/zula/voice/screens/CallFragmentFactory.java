/*
 * Builds the button fragment for a call-screen state, pairing each Type with a CallFragment
 * subclass and its layout. The layout id goes into the arguments under FRAGMENT_LAYOUT_EXTRA,
 * which CallFragment.onCreate reads.
 */
package com.belrarex.zula.voice.screens;

import android.app.Fragment;
import android.os.Bundle;

import com.belrarex.zula.R;

public class CallFragmentFactory {

    public enum Type {
        IN_CALL,
        IN_GROUP_CALL,
        INCOMING_CALL
    }

    public Fragment create( Type type ) {
        if ( type == Type.INCOMING_CALL ) {
            return createFragment( new IncomingCallFragment(), R.layout.incoming_call_buttons_layout);
        } else if ( type == Type.IN_CALL ) {
            return createFragment( new InCallFragment(), R.layout.in_a_call_buttons_layout );
        } else if ( type == Type.IN_GROUP_CALL ) {
            return  createFragment( new InGroupCallFragment(), R.layout.in_a_group_call_buttons_layout );
        } else {
            // A null type fails every comparison and also lands here.
            return null;
        }
    }

    private Fragment createFragment(CallFragment fragment, int fragmentLayout) {
        // Only the layout id is put in the bundle. An IncomingCallFragment made here reads false
        // and null for IS_GROUP_EXTRA and GROUP_ID_EXTRA unless they are added to its arguments
        // later.
        Bundle bundle = new Bundle();
        bundle.putInt(CallFragment.FRAGMENT_LAYOUT_EXTRA, fragmentLayout);

        fragment.setArguments(bundle);
        return fragment;
    }
}
