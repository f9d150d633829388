/* Stand-in for the VoIP SDK's DialogBuilderFriendFilter, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.gui.dialog;

import com.belmevia.sdk.pub.gui.friends.controller.IFriendsController;

public final class DialogBuilderFriendFilter {

	/**
	 * The SDK's dialog layouts are not part of this build, so no dialog is built.
	 */
	public static SCChoiceDialog build(IFriendsController controller) {
		return null;
	}
}
