/* Stand-in for the VoIP SDK's DialogBuilderBoardItem, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.gui.dialog;

import com.belmevia.sdk.pub.gui.core.controller.IController;

public final class DialogBuilderBoardItem {

	/**
	 * The SDK's dialog layouts are not part of this build, so no dialog is built.
	 */
	public static SCChoiceDialog build(IController controller) {
		return null;
	}
}
