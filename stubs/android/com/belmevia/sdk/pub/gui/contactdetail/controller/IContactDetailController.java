/* Stand-in for the VoIP SDK's IContactDetailController, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.gui.contactdetail.controller;

import com.belmevia.sdk.pub.gui.core.controller.IController;

public interface IContactDetailController extends IController {
}
