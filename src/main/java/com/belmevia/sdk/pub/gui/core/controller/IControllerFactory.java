/*
 * Builds a controller of type T over a container view, guided by a view description.
 */
package com.belmevia.sdk.pub.gui.core.controller;

import android.view.View;

public interface IControllerFactory<T extends IController> {
	
	T onCreateController(View containerView, SCViewDescription viewDescription);

}
