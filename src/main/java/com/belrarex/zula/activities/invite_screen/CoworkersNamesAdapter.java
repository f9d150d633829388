/*
 * Shows prepopulated coworker rows in the invitation list. Each row is inflated from the
 * prepopulated item layout and shows the user's name, vertically centred, and avatar through the
 * base adapter's helpers. The checkbox step is left empty, so these rows never react to it.
 */
package com.belrarex.zula.activities.invite_screen;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrarex.zula.R;

public class CoworkersNamesAdapter extends InvitationNamesAdapter {

    public CoworkersNamesAdapter(Activity context, InvitationDataModel ownLookupModel) {
        super(context, ownLookupModel);
    }

    @Override
    protected ViewGroup createView() {
        return (ViewGroup) View.inflate(context, R.layout.prepopulated_item, null);
    }

    @Override
    public void handleItemCheckbox(InvitedUserDescriptor contact, View lineParent) { }

    @Override
    protected void buildItemComponents(ViewGroup lineParent, InvitedUserDescriptor contact) {
        ((TextView)lineParent.findViewById(R.id.userTitle)).setGravity(Gravity.CENTER_VERTICAL);

        handleUserName(contact, (TextView)lineParent.findViewById(R.id.userTitle));
        handlePhoto(contact, (ImageView)lineParent.findViewById(R.id.userAvatar));
    }
}
