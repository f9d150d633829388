/*
 * Controller that also exposes a user id string through getUserid.
 */
package com.belmevia.sdk.pub.gui.core.controller;

public interface IUserController extends IController {

	String getUserid();
	
	
}
