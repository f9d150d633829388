/*
 * Supplies view descriptions; the only one declared is for the video call screen.
 */
package com.belmevia.sdk.pub.gui.core.controller;

public interface IViewDescriptionFactory {
	
	SCViewDescription videoCall();

	
}
