/*
 * Concrete invitation row adapter: it inflates invitation_contact_item and fills the title, a text
 * saying how the contact was or can be invited, the avatar, and an invited check mark. The text
 * and the mark both ask the data model whether the contact is a member or already invited. After
 * the model changes, a row shows the new state only when it is redrawn or when handleItemCheckbox
 * refreshes it.
 */
package com.belrarex.zula.activities.invite_screen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrarex.zula.R;
import com.belrarex.zula.model.server_interface.transport.helpers.Handle;
import com.belrarex.zula.model.server_interface.transport.helpers.InvitationMedia;

public class InviteUserListAdapter extends InvitationNamesAdapter {

    // Init-call:
    public InviteUserListAdapter(Activity context, InvitationDataModel dataModel) {
        super(context, dataModel);
    }

    // Main usage methods (template API)

    @Override
    protected ViewGroup createView() {
        return (ViewGroup) View.inflate(context, R.layout.invitation_contact_item, null);
    }

    @Override
    public void handleItemCheckbox(InvitedUserDescriptor userItem, View containerView) {
        // Any failure, such as a view that is not a ViewGroup or that lacks the checkbox, is
        // ignored and leaves the row unchanged.
        try {
            ViewGroup contactItem = (ViewGroup) containerView;
            ImageView checkbox = (ImageView) contactItem.findViewById(R.id.invitationCheckbox);
            handleCheckbox(userItem, checkbox);
        } catch (Exception skip){}
    }


    // Helpers (init)
    @Override
    protected void buildItemComponents(ViewGroup item, final InvitedUserDescriptor currentItem) {
        TextView userTitle = (TextView)item.findViewById(R.id.userTitle);
        handleUserName(currentItem, userTitle);

        TextView userDescription = (TextView)item.findViewById(R.id.userDescription);
        handleUserDescription(currentItem, userDescription);

        ImageView avatar = (ImageView) item.findViewById(R.id.userAvatar);
        handlePhoto(currentItem, avatar);

        ImageView checkbox = (ImageView) item.findViewById(R.id.invitationCheckbox);
        handleCheckbox(currentItem, checkbox);
    }

    // Remaining components helpers init

    protected void handleUserDescription(InvitedUserDescriptor record, TextView descriptionElement) {
        String recordSource = record.getSource();

        String description;

        Handle invitationWay = dataModel.getInvitationWay(record);
        boolean isAlreadyMember = dataModel.isMember(record);

        if (invitationWay!=null && invitationWay.isValid() && !isAlreadyMember) {
            InvitationMedia invitationMedia = invitationWay.getMedia();
            description = String.format(context.getString(R.string.invitedViaFormat), getInvitationMethodName(invitationMedia));
        }
        else if (isAlreadyMember)
            description = context.getString(R.string.alreadyAMember);
        else {
            String transportService = (record.hasEmailAddresses() && record.hasPhoneNumbers())? "SMS or E-mail" : record.hasEmailAddresses()?"E-mail":"SMS";
            // Source "purple" reads "Invite via Zula" and "linkedin" reads "Invite via LinkedIn",
            // while any other non-device source reads "Invite via ?". A device contact uses its
            // channels: with only phone numbers, or with neither list, it reads "Invite via SMS".
            description = "Invite via " + (recordSource.equals("purple")? "Zula" : !recordSource.equals("device")? recordSource.equals("linkedin")?"LinkedIn":"?" : transportService);
        }
        descriptionElement.setText(description);
    }

    private String getInvitationMethodName(InvitationMedia invitationMedia) {
        return invitationMedia== InvitationMedia.SMS? "SMS" : invitationMedia== InvitationMedia.EMAIL? "E-mail":invitationMedia==InvitationMedia.ZULA? "Zula":invitationMedia==InvitationMedia.LINKED_IN? "LinkedIn":"?";
    }

    /**
     * The mark shows if the descriptor itself is flagged invited or the model reports it invited
     * or a member. Otherwise it is made INVISIBLE, which keeps its layout space and clears a mark
     * left on a recycled row.
     */
    protected void handleCheckbox(InvitedUserDescriptor record, ImageView checkbox) {
        if (record.isInvited() || dataModel.isInvited(record) || dataModel.isMember(record)) {
            checkbox.setImageResource(R.drawable.invite_check);
            checkbox.setVisibility(View.VISIBLE);
        }
        else
            checkbox.setVisibility(View.INVISIBLE);
    }
}
