/*
 * Contract each UI controller exposes: its host activity, fragment and request listener.
 */
package com.belmevia.sdk.pub.gui.core.controller;

import android.app.Activity;
import android.app.Fragment;

public interface IController {

	Activity getContext();

	Fragment getFragment();

	IControllerRequestListener getRequestListener();

}
