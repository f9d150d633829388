/*
 * Hands each dialog request to the static build method of a matching builder class, passing the
 * controller and any extra argument through unchanged. The factory keeps no state, so one instance
 * can serve every caller. Each method returns the builder's SCChoiceDialog directly, without
 * further setup.
 */
package com.belmevia.sdk.pub.gui.dialog;

import com.belmevia.sdk.pub.gui.board.controller.IBoardController;
import com.belmevia.sdk.pub.gui.contactdetail.controller.IContactDetailController;
import com.belmevia.sdk.pub.gui.contactlistitem.controller.IContactListItemController;
import com.belmevia.sdk.pub.gui.core.controller.IController;
import com.belmevia.sdk.pub.gui.core.controller.IUserController;
import com.belmevia.sdk.pub.gui.friendlistitem.controller.IFriendListItemController;
import com.belmevia.sdk.pub.gui.friends.controller.IFriendsController;
import com.belmevia.sdk.pub.util.SCCountry;

public class SCDialogFactory implements IDialogFactory{

	public SCChoiceDialog createAddNumberDialog(IContactDetailController controller) {
		return DialogBuilderAddNumber.build(controller);
	}

	public SCChoiceDialog createAddCreditDialog(IController controller) {
		return DialogBuilderAddCredit.build(controller);
	}


	public SCChoiceDialog createFilterFriendsDialog(IFriendsController controller) {
		return DialogBuilderFriendFilter.build(controller);
	}


	public SCChoiceDialog createFriendListItemDialog(IFriendListItemController controller) {
		return DialogBuilderContactListItem.build(controller);
	}

	
	/**
	 * Builds no dialog: callers of this method always receive null.
	 */
	public SCChoiceDialog createContactListItemDialog(IContactListItemController controller) {
		return null;
	}

	
	@Override
	public SCChoiceDialog createInviteDialog(IController controller) {
		return DialogBuilderInvite.build(controller);
	}

	public SCChoiceDialog createSpreadDialog(IController controller) {
		return DialogBuilderSpread.build(controller);
	}

	public SCChoiceDialog createFilterBoardDialog(IBoardController controller) {
		return DialogBuilderBoardFilter.build(controller);
	}

	public SCChoiceDialog createOfflineComunicationDialog(IUserController controller) {
		return DialogBuilderOfflineAction.build(controller);
	}

	@Override
	public SCChoiceDialog createPhotoDialog(IController controller, String param){
		return DialogBuilderPhoto.build(controller, param);
	}

	@Override
	public SCChoiceDialog createVideoDialog(IController controller, String parm){
		return DialogBuilderVideo.build(controller, parm);
	}

	/**
	 * The inout flag is passed to the rich-message builder unchanged.
	 */
	public SCChoiceDialog createRichMessageDialog(IController controller, boolean inout){
		return DialogBuilderRichMessage.build(controller, inout);
	}

	public SCChoiceDialog createBoardItemDialog(IController controller) {
		return DialogBuilderBoardItem.build(controller);
	}

	public SCChoiceDialog createAddFriendDialog(IController controller) {
		return DialogBuilderAddFriend.build(controller);
	}

	/**
	 * The country is passed through so the builder can offer numbers for it.
	 */
	public SCChoiceDialog createNumberChoiceDialog(IController controller, SCCountry country) {
		return DialogBuilderNumberChoice.build(controller, country);
	}

}
