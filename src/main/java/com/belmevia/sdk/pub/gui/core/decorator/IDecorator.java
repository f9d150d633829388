package com.belmevia.sdk.pub.gui.core.decorator;

import com.belmevia.sdk.pub.gui.core.controller.IController;

/**
 * Marker interface typed by a controller; it declares no methods.
 */
public interface IDecorator<T extends IController> {
}
