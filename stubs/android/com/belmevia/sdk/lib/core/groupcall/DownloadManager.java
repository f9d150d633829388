/* Stand-in for the VoIP SDK's DownloadManager, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.core.groupcall;

public class DownloadManager {
}
