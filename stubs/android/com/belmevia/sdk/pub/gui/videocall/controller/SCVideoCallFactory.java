/* Stand-in for the VoIP SDK's SCVideoCallFactory, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.gui.videocall.controller;

import com.belmevia.sdk.pub.gui.core.controller.IControllerFactory;
import com.belmevia.sdk.pub.gui.core.controller.SCBaseFactory;

public abstract class SCVideoCallFactory extends SCBaseFactory<IVideoCallController> {
	protected SCVideoCallFactory(IControllerFactory<IVideoCallController> controllerFactory) {
		super(controllerFactory);
	}
}
