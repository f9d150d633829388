/*
 * Empty marker type for objects that take a controller's requests; it declares no methods.
 */
package com.belmevia.sdk.pub.gui.core.controller;

public interface IControllerRequestListener {

}
