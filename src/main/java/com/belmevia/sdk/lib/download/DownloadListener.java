/*
 * Callback that RichMessagingManager gives to downloads; each status or progress report releases
 * that URL's entry in the manager's pending-download map. Status reports are logged first, and a
 * Finished state only adds two warning logs before the release.
 */
package com.belmevia.sdk.lib.download;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.pub.core.SCDownloadType;
import com.belmevia.sdk.pub.richmessage.DownloadState;
import com.belmevia.sdk.pub.richmessage.IDownloadListener;

import java.util.Arrays;

public final class DownloadListener implements IDownloadListener {

    /**
     * Owner whose pending map is released on every callback; the package-private constructor sets
     * it once, and RichMessagingManager is what calls that constructor.
     */
    private final RichMessagingManager manager;

    DownloadListener(RichMessagingManager managerInst) {
        super();
        this.manager = managerInst;
    }

    @Override
    public final synchronized void onDownloadStatus(String mediaUrl, String path, DownloadState state, SCDownloadType type,
            Object... params) {
        Ln.d("fc_tmp", "RichMessagingManager.onDownloadStatus() - %s / %s / %s / %s", mediaUrl, path, state, Arrays.toString(params));
        switch (state) {
        case Finished:
            Ln.w("fc_error", "* * * Warning: DownloadListener.saveToMediaStore() - deprecated");
            Ln.w("fc_error", "* * * Warning: DownloadListener.updateMessageTable() - deprecated");
            break;
        default:
            break;
        }

        // Runs for every state, not just Finished, so any status report clears the pending entry
        // for mediaUrl.
        this.manager.getPendingDownloads().release(mediaUrl);

    }

    @Override
    public final void onDownloadProgress(final String url, int uuid, SCDownloadType type) {
        this.manager.getPendingDownloads().release(url);
    }

}
