package com.belmevia.sdk.lib.download;

import android.location.Address;
import android.location.Location;

import com.belmevia.sdk.lib.messaging.transfer.AwsUploadWorker;
import com.belmevia.sdk.lib.util.NetworkUtil.AddressUtil;
import com.belmevia.sdk.lib.util.NetworkUtil.StringUtils;
import com.belmevia.sdk.lib.util.PendingMap;
import com.belmevia.sdk.pub.richmessage.IDownloadListener;
import com.belmevia.sdk.pub.richmessage.places.SimplePlace;
import com.belmevia.sdk.thirdparty.amazon.AwsBucket;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class RichMessagingManager {
    /**
     * Shared instance; the constructor is public, so other instances with their own pools and maps
     * can still be created.
     */
    private static final RichMessagingManager instance = new RichMessagingManager();

    public static RichMessagingManager getInstance() {
        return instance;
    }

    private final ExecutorService downloadPool;
    /**
     * A single thread, so the upload workers queued by startUpload run strictly one after another.
     */
    private final ExecutorService sequentialPool;

    private final DownloadListener listener;

    /**
     * Keyed by media URL; DownloadListener releases a URL's entry on each status or progress
     * callback.
     */
    private final PendingMap<String, PendingDownload> pendingDownloads;

    /*
     * Construction
     */
    public RichMessagingManager() {
        super();
        this.downloadPool = Executors.newFixedThreadPool(4);
        this.sequentialPool = Executors.newFixedThreadPool(1);
        this.listener = new DownloadListener(this);
        this.pendingDownloads = new PendingMap<String, PendingDownload>();
    }

    /*
     * Public Media
     */
    public synchronized final void startUpload(final String localPath, final String keyPrefix, final String name,
            final AwsBucket bucket, final IDownloadListener downloadListener) {
        // An upload with a null or empty name is dropped without any callback to downloadListener.
        if (StringUtils.isNullOrEmpty(name)) {
            return;
        }

        // The worker is created and queued on a new thread, so the method's lock is held only
        // while that thread starts, and the call returns at once.
        new Thread() {
            @Override
            public final void run() {
                AwsUploadWorker worker = new AwsUploadWorker(RichMessagingManager.this, new String[] { localPath }, name, bucket,
                        downloadListener);
                if (keyPrefix != null)
                    worker.setKeyPrefix(keyPrefix);

                RichMessagingManager.this.sequentialPool.execute(worker);
            }
        }.start();

    }

    public final DownloadListener getListener() {
        return listener;
    }

    final PendingMap<String, PendingDownload> getPendingDownloads() {
        return pendingDownloads;
    }

    /*
     * Utility
     */
    public final static String buildLocationKey(Location loc, Address addr) {
        // loc://<latitude>x<longitude>[@addr=<address>]
        if (loc == null) {
            // Without a location there is no key; an address alone is not enough.
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(MediaType.Location.getUrlPrefix()).append(loc.getLatitude()).append("x").append(loc.getLongitude());

        if (addr != null) {
            String s = AddressUtil.format(addr, ", ");
            sb.append("@addr=").append(s);
        }

        return sb.toString();
    }

    public final static String buildPlaceKey(SimplePlace place) {
        // loc://<latitude>x<longitude>@ref=<reference>
        // Without a reference there is no key, so the method returns null. The reference is
        // required, unlike the address in buildLocationKey.
        if (place == null || StringUtils.isNullOrEmpty(place.reference)) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(MediaType.Location.getUrlPrefix()).append(place.latitude).append("x").append(place.longitude).append("@ref=")
                .append(place.reference);

        return sb.toString();
    }
}
