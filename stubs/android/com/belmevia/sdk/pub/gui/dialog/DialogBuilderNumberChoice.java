/* Stand-in for the VoIP SDK's DialogBuilderNumberChoice, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.gui.dialog;

import com.belmevia.sdk.pub.gui.core.controller.IController;
import com.belmevia.sdk.pub.util.SCCountry;

public final class DialogBuilderNumberChoice {

	/**
	 * The SDK's dialog layouts are not part of this build, so no dialog is built.
	 */
	public static SCChoiceDialog build(IController controller, SCCountry country) {
		return null;
	}
}
