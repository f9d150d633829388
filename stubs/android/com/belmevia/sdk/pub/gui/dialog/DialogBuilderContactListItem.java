/* Stand-in for the VoIP SDK's DialogBuilderContactListItem, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.gui.dialog;

import com.belmevia.sdk.pub.gui.friendlistitem.controller.IFriendListItemController;

public final class DialogBuilderContactListItem {

	/**
	 * The SDK's dialog layouts are not part of this build, so no dialog is built.
	 */
	public static SCChoiceDialog build(IFriendListItemController controller) {
		return null;
	}
}
