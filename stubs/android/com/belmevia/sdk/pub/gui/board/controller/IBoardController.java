/* Stand-in for the VoIP SDK's IBoardController, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.gui.board.controller;

import com.belmevia.sdk.pub.gui.core.controller.IController;

public interface IBoardController extends IController {
}
