/* Stand-in for the VoIP SDK's PendingDownload, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.download;

public class PendingDownload {
}
