/*
 * Reuses PeopleActivity to list call participants and only reshapes the top bar. The left button
 * shows an up arrow with 1 mm padding, the right button is hidden, and a left click finishes the
 * activity after the base handling.
 */
package com.belrarex.zula.voice.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrarex.zula.R;
import com.belrarex.zula.activities.utility_activities.PeopleActivity;
import com.belrarex.zula.utils.ui_utils.SizesUtils;

public class CallParticipantsActivity extends PeopleActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupTheTopBar( TextView title, final ImageButton leftButton, ImageButton rightButton ) {
        super.setupTheTopBar( title, leftButton, rightButton );

        leftButton.setImageResource( R.drawable.nav_up );
        // One millimetre is converted to pixels for the title's context and truncated to an int.
        int padding = (int) SizesUtils.toPixels( title.getContext(), SizesUtils.Unit.MM, 1 );
        leftButton.setPadding(padding,padding,padding,padding);

        rightButton.setVisibility( View.GONE );
    }

    @Override
    protected void onLeftClicked(ImageView button) {
        super.onLeftClicked( button );
        // super runs first, so the base left-click handling still happens before the activity
        // closes.
        finish();
    }
}
