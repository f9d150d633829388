/* Stand-in for the VoIP SDK's DialogBuilderAddNumber, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.gui.dialog;

import com.belmevia.sdk.pub.gui.contactdetail.controller.IContactDetailController;

public final class DialogBuilderAddNumber {

	/**
	 * The SDK's dialog layouts are not part of this build, so no dialog is built.
	 */
	public static SCChoiceDialog build(IContactDetailController controller) {
		return null;
	}
}
