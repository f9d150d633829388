/* Stand-in for the VoIP SDK's AppStatus, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.core;

public enum AppStatus {
	Offline
}
