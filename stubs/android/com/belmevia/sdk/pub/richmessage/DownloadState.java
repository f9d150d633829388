/* Stand-in for the VoIP SDK's DownloadState, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.richmessage;

public enum DownloadState {
	Finished, Error
}
