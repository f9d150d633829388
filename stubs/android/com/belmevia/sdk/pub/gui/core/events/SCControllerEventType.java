/* Stand-in for the VoIP SDK's SCControllerEventType, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.gui.core.events;

public enum SCControllerEventType {
	Finish, ListModusChanged
}
