/* Stand-in for the VoIP SDK's IFriendsController, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.gui.friends.controller;

import com.belmevia.sdk.pub.gui.core.controller.IController;

public interface IFriendsController extends IController {
}
