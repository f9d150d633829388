/*
 * Base list adapter for invitation rows. Counts and items come from the shared
 * InvitationDataModel, while subclasses supply how a row is inflated (createView), filled
 * (buildItemComponents) and refreshed when its checkbox is handled (handleItemCheckbox). getView
 * reuses the row Android passes back, so the fill step has to set every widget each time, or a
 * recycled row keeps the previous contact's content.
 */
package com.belrarex.zula.activities.invite_screen;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrarex.zula.R;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.FileUtils;
import com.belrarex.zula.utils.type_utils.StrUtils;

public abstract class InvitationNamesAdapter extends BaseAdapter {

    protected final Activity context;
    protected final InvitationDataModel dataModel;

    // Init-call
    public InvitationNamesAdapter (Activity context, InvitationDataModel dataModel) {
        this.context = context;
        this.dataModel = dataModel;
    }

    // Abstract methods
    // Build
    abstract protected ViewGroup createView();
    // Fill-in
    abstract protected void buildItemComponents(ViewGroup item, final InvitedUserDescriptor currentItem);
    // Event handling
    public abstract void handleItemCheckbox(InvitedUserDescriptor contactItem, View item);

    @Override
    public int getCount() {
        return dataModel.getCount();
    }

    @Override
    public InvitedUserDescriptor getItem(int position) {
        return dataModel.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the slot, not the contact, when the
        // model's contents shift.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is taken to be a row this adapter built earlier, hence the cast
        // to ViewGroup.
        final ViewGroup contactItem = convertView!=null?(ViewGroup)convertView:createView();
        final InvitedUserDescriptor currentItem = getItem(position);
        buildItemComponents(contactItem, currentItem);
        return contactItem;
    }


    // Helpers to component buildup

    protected void handleUserName(InvitedUserDescriptor record, TextView nameElement) {
        nameElement.setText(record.getName());
    }

    /**
     * Picks the avatar source in this order: a contacts-provider URL is set directly; any other
     * URL is read through BitmapUtils at 150 by 150; a record with a user id and a non-device
     * source is fetched by id with the session token; anything else gets the no_image_dark
     * placeholder.
     */
    protected void handlePhoto(InvitedUserDescriptor record, ImageView photoElement) {
        String userId = record.getUserId();
        String photoUrl = record.getPhotoUrl();
        if (StrUtils.allValid(photoUrl)) {
            // matches() tests the whole string against the pattern, so only URLs beginning with
            // the contacts provider authority take this branch.
            if (photoUrl.matches("content://com.android.contacts.*")) {
                try {
                    Uri uri = Uri.parse(photoUrl);
                    photoElement.setImageURI(uri);
                } catch (Exception e) {
                    photoElement.setImageResource(R.drawable.no_image_dark);
                }
            }
            // must be a downloadable image
            else {
                // The URL is adjusted by FileUtils for the running Android version before
                // BitmapUtils reads it.
                String correctedUrl = FileUtils.getPhotoPathConsideringKitkat(context, photoUrl);
                BitmapUtils.offlineReadImageFromUrl(context, correctedUrl, photoElement, 150, 150, R.drawable.no_image_dark, R.drawable.no_image_dark);
            }
        } else if (StrUtils.allValid(userId) && !record.getSource().equals("device")) {
            BitmapUtils.getImageForUserId(context, Session.getInstance().getToken(context), userId, -1L, photoElement, 150, 150, R.drawable.no_image_dark);
        } else
            photoElement.setImageResource(R.drawable.no_image_dark);
    }
}
