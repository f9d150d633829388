/*
 * Keeps one JSON object per string tag in memory, mirrors it to disk through JsonStorageUtils, and
 * fetches fresh copies through a FetcherMethod. await, and postRefresh which runs await as a
 * JobManager job, lock the tag's TagDesc so calls for the same tag run one after another. They
 * then read memory, then disk, then the network, or go to the network first when forceRequest is
 * set. Every successful cache read or network fetch is announced through UpdateNotificationCentre
 * with its source, and a successful result is written back by save. load returns only the
 * in-memory copy and takes no lock.
 */
package com.belrarex.zula.model.data_keeper;

import android.content.Context;
import android.util.Log;

import com.belrarex.zula.broadcast_receivers.NetworkState;
import com.belrarex.zula.model.caches.JsonStorageUtils;
import com.belrarex.zula.model.fetcher_methods.FetcherMethod;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.utils.threading.JobManager;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class DataKeeper {

    /**
     * Created eagerly when the class loads; getInstance only returns it.
     */
    private static DataKeeper instance = new DataKeeper();
    /**
     * One TagDesc per tag, added by save or seize and never removed, so a tag keeps the same lock
     * object for the life of the process.
     */
    private ConcurrentHashMap<String, TagDesc> jsonObjectMap = new ConcurrentHashMap<String, TagDesc>();
    private UpdateNotificationCentre updateNotificationCentre = UpdateNotificationCentre.getInstance();

    public static synchronized DataKeeper getInstance() {
        return instance;
    }

    private DataKeeper() {

    }

    /* Remember the new object and write it to storage */
    public DataKeeper save(Context context, String tag, JSONObject jsonObject) {
        // putIfAbsent returns the existing descriptor when the tag is already known; the new
        // object then replaces its JSON but keeps its lock, so threads waiting on that tag are
        // never split across two locks.
        TagDesc tagDesc = jsonObjectMap.putIfAbsent(tag, new TagDesc(jsonObject));
        if (tagDesc != null)
            tagDesc.setJsonObject(jsonObject);

        // Write errors are swallowed: the memory copy is still updated, while a later disk read
        // for this tag returns the old file or fails.
        try {
            new JsonStorageUtils(context).write(tag, jsonObject);
        }
        catch (IOException e) {
        }

        return this;
    }

    /* If forceRequest is true, the server is queried before the memory and disk caches */
    public TransportResult await(Context context,
                                 String tag,
                                 FetcherMethod how,
                                 OnRefreshDoneListener onRefreshDoneListener,
                                 boolean forceRequest) {
        // seize blocks until no other await holds this tag; the finally below releases the lock
        // even when awaitInternal throws.
        TagDesc tagDesc = seize(tag);
        TransportResult transportResult = new TransportResult(null);
        try {
            transportResult = awaitInternal(context, tag, how, onRefreshDoneListener, forceRequest, tagDesc);
        }
        catch (Exception e) {
            // Any unexpected exception becomes a failed result carrying that exception, so callers
            // of await never see it thrown.
            transportResult = new TransportResult(null, e);
            Log.w(DataKeeperTags.ZULA_DATA_KEEPER_TAG, "Something bad happened while awaiting: " + e);
            e.printStackTrace();
        } finally {
            tagDesc.taskFinished();
        }
        return transportResult;
    }

    private TransportResult awaitInternal(Context context, String tag, FetcherMethod how, OnRefreshDoneListener onRefreshDoneListener, boolean forceRequest, TagDesc tagDesc) {
        Log.d(DataKeeperTags.ZULA_DATA_KEEPER_TAG, "Latch acquired for " + tag);

        TransportResult transportResult = new TransportResult(null);

        /* Try reading from cache */
        boolean requestFromServer = forceRequest;
        // Without forceRequest, memory and then disk are tried; only a miss on both turns on the
        // network request.
        if (!requestFromServer) {
            transportResult = getCachedTransportResult(context, tag, tagDesc);
            requestFromServer = !transportResult.isSuccess();
            if (!requestFromServer && onRefreshDoneListener != null) {
                Log.d(DataKeeperTags.ZULA_DATA_KEEPER_TAG, "Found in storage " + tag);
                // On a cache hit the listener gets the cached JSON and no network request is made.
                onRefreshDoneListener.onDone(transportResult.getJsonObject());
            }
        }

        /* If cache unavailable, request from server */
        if (requestFromServer) {
            Log.d(DataKeeperTags.ZULA_DATA_KEEPER_TAG, "Fetching from network " + tag);
            transportResult = new TransportResult(null);
            // ok decides whether a failed network result may fall back to the cache below.
            boolean ok = false;

            // With no connection nothing is fetched: the result stays failed and empty, and ok
            // allows the cache fallback.
            if (!NetworkState.isConnected(context)) {
                ok = true;
            }
            else {
                try {
                    JSONObject reply = how.call();
                    transportResult =  new TransportResult(reply);
                    if (transportResult.isSuccess()) {
                        // Subscribers are told of the network result here; save itself sends no
                        // notification.
                        updateNotificationCentre.call(context, tag, transportResult, UpdateNotificationCentre.OnPopulatedListener.From.Network);
                    }
                    ok = true;
                }
                catch (FetcherMethod.FetcherException e) {
                    // A FetcherException supplies its own result; when isRecoverableByCacheRequest
                    // is false, that failure goes to the listener unchanged and nothing is saved.
                    transportResult = e.getTransportResult();
                    ok = e.isRecoverableByCacheRequest();
                }
                catch (Exception e) {
                    transportResult = new TransportResult(null, e);
                    ok = true;
                }
            }

            /* On failure, same data from storage is propagated to the listeners */
            if (ok && !transportResult.isSuccess()) {
                Log.d(DataKeeperTags.ZULA_DATA_KEEPER_TAG, "Fetching from storage, network failed " + tag);
                // Without forceRequest this same lookup already missed above, so the fallback
                // mainly serves forced requests.
                transportResult = getCachedTransportResult(context, tag, tagDesc);
            }

            // On the network path the listener is called exactly once, with whatever JSON the
            // result holds, even if every source failed.
            if (onRefreshDoneListener != null) {
                Log.d(DataKeeperTags.ZULA_DATA_KEEPER_TAG, "Calling listener " + tag);
                onRefreshDoneListener.onDone(transportResult.getJsonObject());
            }

            /* Successful result is saved to storage */
            if (transportResult.isSuccess()) {
                Log.d(DataKeeperTags.ZULA_DATA_KEEPER_TAG, "Writing successful result " + tag);
                // A result restored from the cache is also successful, so it is written back to
                // memory and disk as well.
                save(context, tag, transportResult.getJsonObject());
            }
        }

        return transportResult;
    }

    /**
     * Tries the TagDesc's in-memory object first and the disk file only when that result is not
     * successful; each hit notifies subscribers with MemCache or DiskCache. A disk hit is not
     * stored in the TagDesc here.
     */
    private TransportResult getCachedTransportResult(Context context, String tag, TagDesc tagDesc) {
        TransportResult transportResult;
        transportResult = tagDesc.getTransportResult();

        /* If not cached, read from disk instead */
        if (transportResult.isSuccess()) {
            updateNotificationCentre.call(context, tag, transportResult, UpdateNotificationCentre.OnPopulatedListener.From.MemCache);
        }
        else {
            Log.d(DataKeeperTags.ZULA_DATA_KEEPER_TAG, "Restoring from json file " + tag);
            try {
                // Read errors are ignored, leaving the failed in-memory result as the return
                // value.
                JSONObject cachedJsonObject = new JsonStorageUtils(context).readJson(tag);
                transportResult = new TransportResult(cachedJsonObject);
                if (transportResult.isSuccess()) {
                    updateNotificationCentre.call(context, tag, transportResult, UpdateNotificationCentre.OnPopulatedListener.From.DiskCache);
                }
            }
            catch (Exception e) {
            }
        }
        return transportResult;
    }

    /**
     * putIfAbsent returns null when our new descriptor was the one inserted, so it is read back
     * from the map; either way every caller for a tag locks the same instance.
     */
    private TagDesc seize(String tag) {
        TagDesc tagDesc = jsonObjectMap.putIfAbsent(tag, new TagDesc(null));
        if (tagDesc == null)
            tagDesc = jsonObjectMap.get(tag);
        tagDesc.taskStarted();
        return tagDesc;
    }

    /**
     * Defaults forceRequest to true, so this overload asks the network first whenever connected.
     */
    public DataKeeper postRefresh(final Context context, final String tag, final FetcherMethod how, final OnRefreshDoneListener onRefreshDoneListener) {
        return postRefresh(context, tag, how, onRefreshDoneListener, true);
    }

    public DataKeeper postRefresh(final Context context,
                                  final String tag,
                                  final FetcherMethod how,
                                  final OnRefreshDoneListener onRefreshDoneListener,
                                  final boolean forceRequest) {
        // A new JobManager per call; the result of await is dropped, so the outcome reaches the
        // caller only through the listener.
        JobManager jobManager = new JobManager();
        jobManager.submit(new Runnable() {
            @Override
            public void run() {
                await(context, tag, how, onRefreshDoneListener, forceRequest);
            }
        });

        return this;
    }

    /**
     * Reads memory only, without the tag lock; a tag never saved or seized has no map entry, and
     * the resulting NullPointerException makes this return null.
     */
    public JSONObject load(String tag)
    {
        JSONObject jsonObject = null;
        try {
            jsonObject = jsonObjectMap.get(tag).getJsonObject();
        }
        catch (NullPointerException e) {
            // Could not load
        }
        return jsonObject;
    }

    /**
     * Per-tag holder of the latest JSON object and of the ReentrantLock that serialises await
     * calls on that tag.
     */
    private class TagDesc {
        final ReentrantLock lock = new ReentrantLock();
        private JSONObject jsonObject;

        private TagDesc(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
        }

        public TagDesc setJsonObject(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
            return this;
        }

        public JSONObject getJsonObject() {
            return jsonObject;
        }

        /**
         * Blocks until the lock is free; being reentrant, the same thread may lock it again
         * without blocking.
         */
        public TagDesc taskStarted()
        {
            Log.d(DataKeeperTags.ZULA_DATA_KEEPER_TAG, "TagDesc: taskStarted");
            lock.lock();
            Log.d(DataKeeperTags.ZULA_DATA_KEEPER_TAG, "TagDesc: Lock acquired");
            return this;
        }

        /**
         * Must run on the thread that called taskStarted, since ReentrantLock.unlock throws
         * IllegalMonitorStateException otherwise.
         */
        public TagDesc taskFinished() {
            Log.d(DataKeeperTags.ZULA_DATA_KEEPER_TAG, "TagDesc: taskFinished");
            lock.unlock();
            Log.d(DataKeeperTags.ZULA_DATA_KEEPER_TAG, "TagDesc: WaitLatch: countdown");
            return this;
        }

        /**
         * Wraps the current object, which may be null; whether that counts as success is decided
         * by TransportResult.
         */
        public TransportResult getTransportResult() {
            return new TransportResult(jsonObject);

        }
    }

    /**
     * Called on the thread running await, which for postRefresh is the JobManager job.
     */
    public static interface OnRefreshDoneListener {
        public void onDone(JSONObject reply);
    }
}
