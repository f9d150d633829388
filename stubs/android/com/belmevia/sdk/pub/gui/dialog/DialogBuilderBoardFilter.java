/* Stand-in for the VoIP SDK's DialogBuilderBoardFilter, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.gui.dialog;

import com.belmevia.sdk.pub.gui.board.controller.IBoardController;

public final class DialogBuilderBoardFilter {

	/**
	 * The SDK's dialog layouts are not part of this build, so no dialog is built.
	 */
	public static SCChoiceDialog build(IBoardController controller) {
		return null;
	}
}
