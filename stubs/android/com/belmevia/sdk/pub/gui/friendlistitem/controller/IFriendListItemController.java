/* Stand-in for the VoIP SDK's IFriendListItemController, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.gui.friendlistitem.controller;

import com.belmevia.sdk.pub.gui.core.controller.IController;

public interface IFriendListItemController extends IController {
}
