/* Stand-in for the VoIP SDK's IDialogFactory, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.gui.dialog;

import com.belmevia.sdk.pub.gui.core.controller.IController;

public interface IDialogFactory {

	SCChoiceDialog createInviteDialog(IController controller);

	SCChoiceDialog createPhotoDialog(IController controller, String param);

	SCChoiceDialog createVideoDialog(IController controller, String param);
}
