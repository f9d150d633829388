/* Stand-in for the VoIP SDK's IContactListItemController, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.gui.contactlistitem.controller;

import com.belmevia.sdk.pub.gui.core.controller.IController;

public interface IContactListItemController extends IController {
}
