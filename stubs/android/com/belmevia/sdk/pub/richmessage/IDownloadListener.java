/* Stand-in for the VoIP SDK's IDownloadListener, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.pub.richmessage;

import com.belmevia.sdk.pub.core.SCDownloadType;

public interface IDownloadListener {

	void onDownloadProgress(String url, int progress, SCDownloadType type);

	void onDownloadStatus(String url, String path, DownloadState state, SCDownloadType type, Object... params);
}
