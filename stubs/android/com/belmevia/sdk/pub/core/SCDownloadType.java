/* Stand-in for the VoIP SDK's SCDownloadType, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.core;

public enum SCDownloadType {
	Image,
	Video,
	Audio,
	None,
	File,
	Thumb
}
