package com.belrarex.zula.model.caches;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.server_interface.transport.PostsTransport;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.threading.LooperThread;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maintains a sliding window of JSONObjects, fetches them from a post_read
 * backend API, stores them in a cache buffer
 * and manages them towards the UI ----
 * -- specialisation for queries around timestamps (to be used to
 * access a post in a single thread in time)
 * -- enters into beginning/end automatically when it reaches them
 * -- displays results sorted according to their timestamps
 * -- reading (getItem()) near an edge of the cache triggers a normalisation, whose results will
 * arrive asynchronously
 */
public class StreamSlidingWindowCache {

    public static final String TAG = "CachingWindow";
    public static final int INVALID_READ_COUNT = -1; //in case something is wrong
    /**
     * Must differ from every list index and from -1, which other code uses as no reference.
     */
    private static final int NOT_RELEVANT = -10; //in case a normalisation is needed but there's no precise data pos.
    private static final int MAX_RESULTS = 20; //easily editable constant
    private static final int MAX_CACHE_SIZE = 600; //30*MAX_RESULTS
    private static final String FORWARD_IN_TIME = "forward";
    private static final String BACKWARD_IN_TIME = "backward";
    private static final String TIMESTAMP_JSON_KEY = "timestamp";
    private static final String POST_ID_JSON_KEY = "post_id";
    private static final String POSTS_JSON_KEY = "posts";
    private static final int PRE_FILL_HOT_MARGINS = 1;
    public static final String UNREAD_COUNT_KEY = "unread_count";

    private Context context;
    private ArrayList<JSONObject> items = new ArrayList<JSONObject>(); //this is the cache
    private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    LooperThread looperThread = null;
    private WeakReference<OnNewData> delegateRef;
    private boolean isLatest = false;
    private boolean isOldest = false;
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private boolean normaliseInProgress = false;
    private boolean autoDetectRefill = true;
    private boolean markRead;
    private int unreadCounterReadout = INVALID_READ_COUNT;
    private boolean shuttingDown = false;

    public enum Direction {
        NONE, FORWARD_IN_TIME, BACKWARD_IN_TIME, FAST_FORWARD_TO_END
    }

    private final String threadId;
    private boolean plantBubble;
    private String selfUserId;

    public StreamSlidingWindowCache(Context context, String tid, boolean markRead) {
        this.context = context;
        this.selfUserId = Preferences.getStringPref(this.context, "userId","--INVALID--");
        this.threadId = tid;
        this.markRead = markRead;
        looperThread = LooperThread.createIfInvalid(looperThread, "StreamSlidingWindowCache");
    }

    /**
     * Marks the looper to be shut down once any pending operations have finished.
     *
     * @return self for chaining
     */
    public synchronized StreamSlidingWindowCache shutdownWhenDone() {
        shuttingDown = true;
        return this;
    }

    /**
     * Shut down if marked to shutdown.
     *
     * @return self
     */
    private synchronized StreamSlidingWindowCache endLooperIfFinishing() {
        // Called after each job is posted, so the looper stops only once shutdownWhenDone has been
        // called.
        if (shuttingDown) {
            looperThread.shutdown();
        }
        return this;
    }

    /**
     * Restart a previously shutdown looper.
     */
    public synchronized void restart() {
        shuttingDown = false;
        looperThread = LooperThread.createIfInvalid(looperThread, "StreamSlidingWindowCache");
    }

    @Override
    protected void finalize() throws Throwable {
        looperThread.terminateImmediately();
        super.finalize();
    }

    public StreamSlidingWindowCache setDelegate(WeakReference<OnNewData> delegateRef) {
        this.delegateRef = delegateRef;
        return this;
    }

    /**
     * Explicitly refill using a direction in time.
     */
    public StreamSlidingWindowCache explicitRefill(Direction direction) {
        refillToDirection(NOT_RELEVANT, direction);
        return this;
    }

    /**
     * If true, the refill is done when requesting an item based on its list position.
     */
    public StreamSlidingWindowCache setAutoDetectRefill(boolean doRefill) {
        this.autoDetectRefill = doRefill;
        return this;
    }

    /**
     * Delete post by post id.
     */
    public void deletePost(final String postId) {
        looperThread.post(new Runnable() {
            @Override
            public void run() {
                PostsTransport t = new PostsTransport();
                TransportResult r = t.postsDelete(Session.getInstance().getToken(context), postId);
                if (r.isSuccess()) {
                    // The cache is changed on the main thread, not on the looper thread.
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeItemFromCache();
                        }
                    });
                }
            }

            private void removeItemFromCache() {
                lock.writeLock().lock();
                // Removes every entry with that post id, then reports a zero delta.
                for (Iterator<JSONObject> itemsIterator = items.iterator(); itemsIterator.hasNext(); ) {
                    JSONObject rec = itemsIterator.next();
                    if (JsonParser.getString(rec, POST_ID_JSON_KEY).equals(postId)) {
                        itemsIterator.remove();
                    }
                }
                lock.writeLock().unlock();
                callDelegateWithDelta(0);
            }
        });
        this.endLooperIfFinishing();
    }

    /**
     * Moves to the end of the post window.
     */
    public void refreshLatestEdge(boolean requireLatest, boolean actuallyJumpToLatest) {
        //if was on edge, just forwards, other methods will do, otherwise it has to be re-done
        if (LooperThread.isValid(looperThread) && (requireLatest || isLatest || items.isEmpty())) {
            if (normalisationTestAndSet()) {
                Log.d(TAG, "Jump to Latest. cache size = "+items.size());
                looperThread.post(new Runnable() {
                    public void run() {
                        normalise(NOT_RELEVANT, Direction.FAST_FORWARD_TO_END, threadId, markRead, actuallyJumpToLatest);
                    }
                });
            }
        }
    }

    public void refreshAndJumpToTheEnd() {
        refreshLatestEdge(true, true);
    }

    public int getUnreadCounterReadout() {
        return unreadCounterReadout;
    }

    private boolean reset() {
        boolean didCleanAsk = false;
        // Returns false and leaves the cache untouched when called off the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            //this needs to be called from the UI thread, as it clears the cached items
            lock.writeLock().lock();
            items.clear();
            isLatest = false;
            isOldest = false;
            lock.writeLock().unlock();
            didCleanAsk = true;
        }
        return didCleanAsk;
    }

    /**
     * Votes on a post, then re-fetches that post and replaces it in the cache.
     *
     * @param postId id of the post voted on
     * @param value true for a yes vote
     */
    public void voteUpOrDown(final String postId, final boolean value) {
        looperThread.post(new Runnable() {
            @Override
            public void run() {
                String sessionToken = Session.getInstance().getToken(context);
                TransportResult transportResult = new PostsTransport().actionResponse(sessionToken, postId, value);
                JSONObject changedItem = null;
                boolean success = transportResult.isSuccess();
                //find item to be worked with
                if (success) {
                    lock.readLock().lock();
                    changedItem = findItemByPostId(items, postId);
                    lock.readLock().unlock();
                    success = changedItem != null;
                }
                //refetch this post only
                if (success) {
                    // Reads one post forward in time from the voted post's timestamp. The result
                    // is searched by post id rather than taken as its first entry.
                    transportResult = new PostsTransport().postsRead(sessionToken,
                            threadId,
                            PostsTransport.PostsReadDirection.FORWARD_IN_TIME,
                            timeStampOf(changedItem),
                            1,
                            true);
                    success = transportResult.isSuccess();
                }
                //swap changed items
                final JSONObject newItem;
                if (success) {
                    JSONObject unsortedJSON = transportResult.getJsonObject();
                    // Every successful read refreshes the unread count.
                    unreadCounterReadout = JsonParser.getInt(unsortedJSON, UNREAD_COUNT_KEY);
                    ArrayList<JSONObject> unsortedPosts = JsonParser.parseJsonArray(unsortedJSON, POSTS_JSON_KEY, JSONObject.class);
                    newItem = findItemByPostId(unsortedPosts, postId);
                    if (newItem != null) {
                        success = true;
                    } else {
                        success = false;
                    }
                } else {
                    newItem = null; //do nothing
                }
                if (success) {
                    //swap the item on that position, indicate the changed position:
                    final JSONObject oldItem = changedItem;
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            lock.writeLock().lock();
                            int indexToReplace = items.indexOf(oldItem); //get the same post position from the list.
                            if (indexToReplace >= 0) {
                                items.set(indexToReplace, newItem);
                            }
                            lock.writeLock().unlock();
                            callDelegateWithDelta(0);
                        }
                    });
                }
                if (!transportResult.isSuccess()) {
                    callDelegateOnError(transportResult);
                }
            }
        });
        this.endLooperIfFinishing();
    }

    /**
     * Add at end and only if the cache is at the latest edge.
     */
    public void addToEnd(JSONObject rec) {
        // Posts are appended only at the latest edge. Otherwise the new post is dropped, so it
        // cannot sit after a gap of posts not yet fetched.
        lock.writeLock().lock();
        if (this.isLatest) {
            items.add(rec);
            callDelegateWithDelta(0);
        }
        lock.writeLock().unlock();
    }

    public void preFillAround(final String requiredTimeStamp) {
        //fill it around, those 20 elements around
        double timeStampAsDouble;
        try {
            // An unparsable timestamp falls back to 0.0. Posts are still fetched, but no index is
            // reported to the delegate, because findItemByTimestamp ignores non-positive values.
            timeStampAsDouble = Double.valueOf(requiredTimeStamp);
        } catch (NumberFormatException e) {
            timeStampAsDouble = 0.0;
        }
        //force the fact that the cache is now in sliding window mode, not at any edge:
        isLatest = false;
        isOldest = false;
        final double finalTimeStampAsDouble = timeStampAsDouble;
        looperThread.post(new Runnable() {
            @Override
            public void run() {
                fetchAroundTimeStamp(finalTimeStampAsDouble, MAX_RESULTS);
            }
        });
        this.endLooperIfFinishing();
    }

    /**
     * Read the stored latest posts of the thread and populate the sliding window with them.
     *
     * @return self for chaining
     */
    public StreamSlidingWindowCache refillFromStorage() {
        try {
            // The read lock covers only the file read. The posted block runs later on the main
            // thread and takes the write lock itself.
            lock.readLock().lock();
            final JSONObject json = new JsonStorageUtils(context).readJson(filenameForThreadId(threadId));
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        lock.writeLock().lock();
                        JSONArray arr = json.getJSONArray("posts");
                        items.clear();
                        Log.d(TAG, "Clearing");
                        for (int n = 0, limit = arr.length(); n < limit; ++n) {
                            items.add(arr.getJSONObject(n));
                        }
                        isLatest = true;
                    } catch (Exception e) {

                    } finally {
                        lock.writeLock().unlock();
                    }
                    // Points the delegate at the newest restored post, or at -1 when the cache is
                    // empty.
                    callDelegateWithAbsoluteIndex(items.size() - 1);
                }
            });
        } catch (Exception e) {
        } finally {
            lock.readLock().unlock();
        }
        return this;
    }

    /**
     * Do the refill from storage on the looper thread.
     */
    public StreamSlidingWindowCache refillFromStorageInBackground() {
        looperThread.post(new Runnable() {
            @Override
            public void run() {
                refillFromStorage();
            }
        });
        return this;
    }

    /**
     * @return true if is at the last item in the cache and no more is coming
     */
    public boolean isLastPage() {
        return isLatest;
    }

    /**
     * @return the size of the cache
     */
    public int getCacheSize() {
        lock.readLock().lock();
        int r = items.size();
        lock.readLock().unlock();
        return r;
    }

    /**
     * Returns the item at a list position and, if auto-detection is on, triggers a refill when close to an edge.
     *
     * @param pos position in the list
     * @return the cached item
     */
    public JSONObject getItem(int pos) {
        lock.readLock().lock();
        JSONObject result = items.get(pos);
        Log.d(TAG, "getItem "+pos+" cache size = "+items.size());
        Direction direction = Direction.NONE;
        if (autoDetectRefill) {
            direction = autoDetectFetchDirection(pos);
        }
        // The read lock is released before refillToDirection, because normalisationTestAndSet
        // takes the write lock, and a thread holding a ReentrantReadWriteLock read lock blocks
        // forever when it asks for the write lock.
        lock.readLock().unlock();
        refillToDirection(pos, direction);
        return result;
    }

    public void refillToDirection(final int positionForReference, final Direction direction) {
        if (direction != Direction.NONE) {
            // A refill requested while a normalise is running is dropped, not queued.
            boolean isNormalising = normalisationTestAndSet();
            if (isNormalising) {
                //the delegate is called back once the fetched items have been inserted
                looperThread.post(new Runnable() {
                    @Override
                    public void run() {
                        normalise(positionForReference, direction, threadId, markRead, false);
                    }
                });
            }
        }
    }

    /**
     * With a margin of 1, only the first and last positions trigger a fetch. For example, with 40
     * items position 39 is past 38 and asks for newer posts, unless the cache already holds the
     * latest.
     */
    public Direction autoDetectFetchDirection(int pos) {
        Direction r = Direction.NONE;
        if (pos < (0 + PRE_FILL_HOT_MARGINS) && !isOldest) {
            r = Direction.BACKWARD_IN_TIME;
        } else if (pos > (this.items.size() - 1 - PRE_FILL_HOT_MARGINS) && !isLatest) { //last element
            r = Direction.FORWARD_IN_TIME;
        }
        return r;
    }

    /**
     * Runs on the looper thread: fetches posts around a timestamp and hands them to the main thread.
     */
    protected void fetchAroundTimeStamp(double timeStampAsDouble, int maxResuls) {
        PostsTransport t = new PostsTransport();
        TransportResult r = t.postsRead(Session.getInstance().getToken(context), threadId, PostsTransport.PostsReadDirection.BOTH, timeStampAsDouble, maxResuls, this.markRead);
        if (r.isSuccess()) {
            JSONObject postsWrapper = r.getJsonObject();
            unreadCounterReadout = JsonParser.getInt(postsWrapper, UNREAD_COUNT_KEY);
        }
        if (r.isSuccess()) {
            JSONObject json = r.getJsonObject();
            JSONArray shownPosts = new JSONArray();
            for (JSONObject post : JsonParser.parseJsonArray(json, POSTS_JSON_KEY, JSONObject.class)) {
                if (!shouldPostBeFilteredOut(post)) {
                    shownPosts.put(post);
                }
            }
            try {
                json.put(POSTS_JSON_KEY, shownPosts);
            } catch (JSONException e) {
            }
            mainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    populateCacheAroundTimeStamp(json, timeStampAsDouble);
                }
            });
        } else {
            callDelegateOnError(r);
        }

    }

    private void populateCacheAroundTimeStamp(JSONObject json, double timeStampAsDouble) {
        //main thread method.
        lock.writeLock().lock();
        items.clear();
        Log.d(TAG, "Clearing");
        // The parsed list replaces items and is sorted ascending, so the index found by timestamp
        // matches display order.
        items = JsonParser.parseJsonArray(json, "posts", JSONObject.class);
        Collections.sort(items, new AscendingTimeComparator());
        lock.writeLock().unlock();
        int indexOfObjectWithThatTimestamp = findItemByTimestamp(items, timeStampAsDouble);
        if (indexOfObjectWithThatTimestamp >= 0) {
            callDelegateWithAbsoluteIndex(indexOfObjectWithThatTimestamp);
        }
    }

    private String filenameForThreadId(String tid) {
        return "THREAD_LAST_" + tid;
    }

    //we need to define a comparator to compare JSONs based on their timestamp
    //sorts in ascending order of timestamp.
    private class AscendingTimeComparator implements Comparator<JSONObject> {
        @Override
        public int compare(JSONObject lhs, JSONObject rhs) {
            // Math.signum keeps fractional differences from truncating to zero: a difference of
            // 0.5 gives 1 rather than 0.
            return (int) Math.signum((timeStampOf(lhs) - timeStampOf(rhs)));
        }
    }

    /**
     * Timestamps are in seconds, so 1.5 becomes 1500 milliseconds for Date.
     */
    private static String ts2Str(Double timeStamp) {
        return timeStamp == null ? "(null)"
                : (new Date((long) (timeStamp*1000))).toString() + String.format("(%10.4f)",timeStamp);
    }

    /**
     * Invokes asynchronous fetcher updater of the whole thing.
     * Normalises around that position in time and sets it up. Some query will respond to what the sliding window currently has as edge(s).
     *
     */
    private void normalise(int lastRequestedIndex, Direction direction,
                           String threadId, boolean markRead, boolean isForceJumpToLatest) {
        if (lastRequestedIndex == NOT_RELEVANT) {
            Log.d(TAG, "Normalise with \"don't care\" position");
        } else {
            Log.d(TAG, "UI Requests "+lastRequestedIndex);
        }
        Double startTimeStamp = null;
        // Fast-forward reads backward from a null start timestamp; populateCacheWithReceivedItems
        // then sets isLatest for that direction.
        PostsTransport.PostsReadDirection jsonDirection = PostsTransport.PostsReadDirection.BACKWARD_IN_TIME;
        lock.readLock().lock();
        if (direction == Direction.BACKWARD_IN_TIME) { // scroll down UI, scroll up cache
            jsonDirection = PostsTransport.PostsReadDirection.BACKWARD_IN_TIME;
            // An empty cache sends a null start timestamp, which later marks the opposite edge as
            // reached.
            startTimeStamp = (items.isEmpty() ? null : timeStampOf(items.get(0))); //fetch older than the oldest in the cache
        } else if (direction == Direction.FORWARD_IN_TIME) { // scroll down UI, scroll down cache
            jsonDirection = PostsTransport.PostsReadDirection.FORWARD_IN_TIME;
            startTimeStamp = (items.isEmpty() ? null : timeStampOf(items.get(items.size() - 1))); // fetch newer than the latest in the cache
        } else if (direction == Direction.FAST_FORWARD_TO_END) {
            jsonDirection = PostsTransport.PostsReadDirection.BACKWARD_IN_TIME;
            startTimeStamp = null;
        }
        lock.readLock().unlock();
        if (direction == Direction.NONE) {
            signalNormaliseEnded();
        } else {
            PostsTransport transport = new PostsTransport();
            TransportResult transportResult = transport.postsRead(Session.getInstance().getToken(context),
                    threadId, jsonDirection, startTimeStamp, MAX_RESULTS, markRead);
            if (transportResult.isSuccess()) {
                //read data
                JSONObject json = transportResult.getJsonObject();
                unreadCounterReadout = JsonParser.getInt(json, UNREAD_COUNT_KEY);
                final LinkedList<JSONObject> readJSONs = new LinkedList<JSONObject>();
                try {
                    JSONArray jsonArray = json.getJSONArray(POSTS_JSON_KEY);
                    for (int i = 0, limit = jsonArray.length(); i < limit; ++i) {
                        JSONObject node = jsonArray.getJSONObject(i);
                        readJSONs.add(node);
                    }
                } catch (JSONException e) {
                    //means none posts
                }
                if (!readJSONs.isEmpty()) {
                    Log.d(TAG, "Requested: "+ts2Str(startTimeStamp)+" "+jsonDirection
                            + " Got: ["+ts2Str(Double.valueOf(timeStampOf(readJSONs.getFirst())))
                            + "-" +ts2Str(Double.valueOf(timeStampOf(readJSONs.getLast()))) + "]");
                } else {
                    Log.d(TAG, "Requested: "+ts2Str(startTimeStamp)+" "+jsonDirection);
                }
                // A next value shorter than three characters is read as the end of the stream in
                // the requested direction; populateCacheWithReceivedItems turns it into isOldest
                // or isLatest.
                final boolean terminatorEncountered = (JsonParser.getString(json, "next").length() < 3);
                final Double finalStartTimeStamp = startTimeStamp;
                //populate stream and set the data that's read
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        populateCacheWithReceivedItems(readJSONs, terminatorEncountered,
                                finalStartTimeStamp, lastRequestedIndex, direction,
                                isForceJumpToLatest);
                        signalNormaliseEnded();
                    }
                });
            } else {
                callDelegateOnError(transportResult);
                signalNormaliseEnded();
            }
        }
    }

    /**
     * Lets only one normalise run at a time. It returns true to the first caller and false to
     * every later one until signalNormaliseEnded clears the flag, so every path through normalise
     * must reach signalNormaliseEnded or no later refill will ever start.
     */
    private boolean normalisationTestAndSet() {
        //If we are already waiting because of concurrent modification, don't invoke this multiple times
        boolean r;
        lock.writeLock().lock();
        r = !normaliseInProgress;
        normaliseInProgress = true;
        lock.writeLock().unlock();
        return r;
    }

    private void signalNormaliseEnded() {
        lock.writeLock().lock();
        normaliseInProgress = false;
        lock.writeLock().unlock();
        this.endLooperIfFinishing();
    }

    private void populateCacheWithReceivedItems(LinkedList<JSONObject> readJSONs,
                                                boolean terminatorEncountered,
                                                Double startTimeStamp, int lastRequestedIndex,
                                                StreamSlidingWindowCache.Direction direction,
                                                boolean forcedJumpToLatest) {
        //Make sure that nobody else is modifying it at the same time
        lock.writeLock().lock();
        if (direction == Direction.BACKWARD_IN_TIME) {
            //We have retrieved the end if fetching older
            isOldest = terminatorEncountered;
            isLatest = isLatest || (startTimeStamp == null); //if start timestamp null => it was the beginning
        } else if (direction == Direction.FORWARD_IN_TIME) {
            //We have retrieved the end if fetching newer
            isOldest = isOldest || (startTimeStamp == null); //if start timestamp null => it was the beginning
            isLatest = terminatorEncountered;
        } else if (direction == Direction.FAST_FORWARD_TO_END) {
            isOldest = terminatorEncountered;
            isLatest = true;
            //drop the cached items if they don't overlap the fetched ones
            if (isDisjoint(items, readJSONs)) {
                items.clear();
            }
        }
        double referenceTimeStamp = -1;
        int referenceIndex = -1;
        // The reference post is picked before merging so its timestamp can be found again
        // afterwards. For example, a reference at index 5 with 20 older posts merged in is refound
        // at index 25, giving the delegate a delta of 20.
        if (lastRequestedIndex >= 0 && lastRequestedIndex < items.size()) {
            referenceTimeStamp = timeStampOf(items.get(lastRequestedIndex));
            referenceIndex = referenceTimeStamp >= 0 ? lastRequestedIndex : -1; //invalidates it if there was an error
        } else if (lastRequestedIndex == NOT_RELEVANT && !forcedJumpToLatest) {
            //scroll to some arbitrary position in the cache, on which list view will
            //scroll
            int someIndexInList = items.size() / 2;
            referenceTimeStamp = items.isEmpty() ? -1 : timeStampOf(items.get(someIndexInList));
            referenceIndex = referenceTimeStamp >= 0 ? someIndexInList : -1; //invalidates it if there was an error
        }
        this.mergeCleanAndSort(readJSONs, direction, terminatorEncountered);
        int deletedItems = this.trimCacheToMaxSize(direction);
        int deltaForDelegateIndex = 0; //should have the SAME index but the items will have moved (if deletedItems are > 0)
        boolean warnDelegateOfRelativeDeltas = false;
        // The delta is reported only when the reference post survives the merge and trim and no
        // jump to latest was forced.
        if (!items.isEmpty() && referenceIndex >= 0) {
            //if refile location specified and we don't want to force jump to latest, keep the relative movement
            warnDelegateOfRelativeDeltas = !forcedJumpToLatest;
            int refindReferenceIndex = referenceIndex;
            if (warnDelegateOfRelativeDeltas) {
                refindReferenceIndex = findItemByTimestamp(items, referenceTimeStamp);
                warnDelegateOfRelativeDeltas = refindReferenceIndex >= 0 ? true : false;
            }
            if (warnDelegateOfRelativeDeltas) {
                deltaForDelegateIndex = refindReferenceIndex - referenceIndex;
            }
        }
        // Trimming drops the far side of the cache, so the edge flag for that side no longer
        // holds. A backward fetch trims the newest posts; forward and fast-forward fetches trim
        // the oldest.
        if (warnDelegateOfRelativeDeltas && deletedItems > 0) {
            if (direction == Direction.BACKWARD_IN_TIME) {
                isLatest = false;
            } else if (direction == Direction.FORWARD_IN_TIME) {
                isOldest = false;
            } else if (direction == Direction.FAST_FORWARD_TO_END) {
                isOldest = false;
            }
        }

        // Whenever the cache holds the newest posts they are written to storage on the looper
        // thread, so refillFromStorage can show them before the next fetch.
        if ((direction == Direction.FORWARD_IN_TIME && isLatest) || direction ==
                Direction.FAST_FORWARD_TO_END|| startTimeStamp == null) {
            //on-done-normalising save the currently last latest posts
            looperThread.post(new Runnable() {
                @Override
                public void run() {
                    saveLatestPosts();
                }
            });
        }
        bubblePlanter();
        lock.writeLock().unlock();
        if (warnDelegateOfRelativeDeltas) {
            callDelegateWithDelta(deltaForDelegateIndex);
        } else {
            // Without a usable reference the delegate is pointed at the newest cached item; an
            // empty cache gives -1.
            callDelegateWithAbsoluteIndex(items.size() - 1);
        }

    }

    /**
     * Returns true when either list is empty or their time ranges do not overlap. items is kept
     * sorted ascending, so its first and last entries are its oldest and newest.
     */
    private boolean isDisjoint(ArrayList<JSONObject> items, LinkedList<JSONObject> readJSONs) {
        boolean r = false || items.isEmpty() || readJSONs.isEmpty();
        r |= !r && (timeStampOf(items.get(items.size() - 1)) < timeStampOf(readJSONs.getFirst())
             ||  timeStampOf(items.get(0))                   > timeStampOf(readJSONs.getLast()));
        return r;
    }

    private double timeStampOf(JSONObject post) {
        return JsonParser.getDouble(post, TIMESTAMP_JSON_KEY);
    }


    /**
     * Trim cache to MAX_CACHE_SIZE (lower and upper), taking care of flags
     *
     * @param direction
     * @return the amount of items deleted.
     */
    private int trimCacheToMaxSize(Direction direction) {
        // For example, 620 items give 20 to delete. Forward and fast-forward keep indexes 20 to
        // 619, and backward keeps 0 to 599. The sublist is copied so items does not stay a view of
        // the old list.
        int lastIndexInCache = items.size();
        int deletedItems = lastIndexInCache - MAX_CACHE_SIZE;
        if (deletedItems>0) {
            if (direction == Direction.FORWARD_IN_TIME) { //delete older
                this.items = new ArrayList<JSONObject>(items.subList(deletedItems, lastIndexInCache));
            } else if (direction == Direction.BACKWARD_IN_TIME) { //delete newer
                this.items = new ArrayList<JSONObject>(items.subList(0, MAX_CACHE_SIZE));
            } else if (direction == Direction.FAST_FORWARD_TO_END){
                this.items = new ArrayList<JSONObject>(items.subList(deletedItems, lastIndexInCache));
            }
        }
        //else: if it is NONE, we just wouldn't expect any item to delete
        return Math.max(deletedItems, 0);
    }

    /**
     * Just search the item to update inside the list
     *
     * @param items list to search in
     * @param insertedID post id to look for
     * @return the matching item, or null
     */
    private JSONObject findItemByPostId(ArrayList<JSONObject> items, String insertedID) {
        if (items != null) {
            for (JSONObject node : items) {
                if (JsonParser.getString(node, POST_ID_JSON_KEY).equals(insertedID)) {
                    return node;
                }
            }
        }
        return null;
    }

    private int findItemByTimestamp(ArrayList<JSONObject> items, double insertedTimeStamp) {
        int r = -1;
        // Non-positive timestamps never match, so the -1 error value and the 0.0 fallback of
        // preFillAround both yield -1. Matching is by exact equality of the stored doubles.
        if (insertedTimeStamp > 0) { //Negative value signals error, no way to return null
            for (int n = 0, limit = items.size(); n < limit; ++n) {
                if (this.timeStampOf(items.get(n)) == insertedTimeStamp) {
                    r = n;
                    break;
                }
            }
        }
        return r;
    }

    /**
     * Merge, sort and clean ArrayList "items" member. Check if any element should be updated and if so,
     * it replaces it.
     *
     * @param readJSONs
     * @param direction
     * @param terminatorEncountered
     */
    private void mergeCleanAndSort(LinkedList<JSONObject> readJSONs, Direction direction, boolean terminatorEncountered) {
        //deleting all JSONs of the returned parameter will get rid of at least any of the JSONs which are the same thing (as they have the same timestamp)
        double boundsMax = -1;
        double boundsMin = Long.MAX_VALUE;
        // Cached posts whose timestamps lie within the fetched range are dropped and replaced by
        // the fetched ones. The min and max of the first and last entries are taken, so the
        // fetched list may come in either time order.
        if (!readJSONs.isEmpty()) {
            boundsMax = Math.max(timeStampOf(readJSONs.getFirst()), timeStampOf(readJSONs.getLast()));
            boundsMin = Math.min(timeStampOf(readJSONs.getFirst()), timeStampOf(readJSONs.getLast()));
        }
        // When the fetch hit the end of the stream, the bound on that side is opened, so every
        // cached post beyond it is dropped too. For example, a forward fetch of 100 to 120 that
        // hit the end removes every cached post from 100 upward.
        if (terminatorEncountered && !readJSONs.isEmpty()) {
            if (direction == Direction.FAST_FORWARD_TO_END || direction == Direction.FORWARD_IN_TIME) {
                boundsMax = Long.MAX_VALUE;
            } else if (direction == Direction.BACKWARD_IN_TIME) {
                boundsMin = -1;
            }
        }
        for (Iterator<JSONObject> itemsIterator = items.iterator(); itemsIterator.hasNext(); ) {
            JSONObject rec = itemsIterator.next();
            // Synthetic entries such as the invite bubble are removed on every merge, whatever
            // their timestamp.
            boolean isSynthetic = JsonParser.getBoolean(rec, "SYNTHETIC");
            double ts = timeStampOf(rec);
            if (isSynthetic || (boundsMin <= ts && ts <= boundsMax)) {
                //if the ts is in bounds, it will be substituted or re-added by the new JSONs, so it is removed anyway.
                itemsIterator.remove();
            }
        }

        items.addAll(readJSONs);
        AscendingTimeComparator comparator = new AscendingTimeComparator();
        Collections.sort(items, comparator);

    }

    public StreamSlidingWindowCache setPlantBubble(boolean val) {
        this.plantBubble = val;
        return this;
    }

    /**
     * Plant a synthetic JSONObject inviting to join the thread if the cache is empty
     */
    private boolean bubblePlanter() {
        // Only plants into an empty cache. The SYNTHETIC marker makes mergeCleanAndSort drop the
        // bubble again on the next merge.
        boolean r = false;
        if (this.items.isEmpty() && this.plantBubble) {
            r = true;
            boolean inviteBubbleAlreadyPresent = false;
            for (JSONObject j : items) {
                    if (JsonParser.getString(j, "internal_tip").equals("invite")) {
                        inviteBubbleAlreadyPresent = true;
                        break;
                    }
            }
            if (!inviteBubbleAlreadyPresent) {
                try {
                    items.add(0, new JSONObject().put("internal_tip", "invite").put("SYNTHETIC", true));
                } catch (JSONException e) {
                }
            }
        }
        return r;
    }

    /**
     * Returns true for null. For a post from someone else it returns true once any attachment is
     * not completed, and stays true for the later attachments. Posts from the current user always
     * pass.
     */
    private boolean shouldPostBeFilteredOut(JSONObject item) {
        boolean r = true;
        if (item != null) {
            //should check here if an image has not been downloaded properly, so we can't show a frame for a "downloading" image.
            JSONObject content= JsonParser.getJsonObject(item, "content");
            r = false;
            //if the post is not from me, it needs attachemnts
            if (!JsonParser.getString(item, "from_id").equals(this.selfUserId)) {
                //this user is not myself, so do the filtering
                for (JSONObject attachment : JsonParser.parseJsonArray(content, "attachments", JSONObject.class)) {
                    if (!r && JsonParser.getBoolean(attachment, "completed")) {
                        r = false;
                    } else { //one of the downloads is pending, we have to keep waiting
                        r = true;
                    }
                }
            }
        }
        return r;
    }

    private void saveLatestPosts() {
        lock.readLock().lock();
        try {
            JSONObject saveJSON = new JSONObject().put(POSTS_JSON_KEY, new JSONArray(this.items));
            new JsonStorageUtils(context).write(filenameForThreadId(threadId), saveJSON);
        } catch (Exception e) {
        } finally {
            lock.readLock().unlock();
        }
    }
    private void callDelegateWithAbsoluteIndex(int currentIndex) {
        Log.d(TAG, "Call delegate with absolute index "+currentIndex+"/"+ items.size());
        OnNewData d = this.delegateRef != null ? this.delegateRef.get() : null;
        if (d != null) {
            d.readyWithNewData(currentIndex);
        }
    }

    private void callDelegateWithDelta(int indexDelta) {
        Log.d(TAG, "Call delegate with relative index "+indexDelta+"/"+items.size());
        OnNewData d = this.delegateRef != null ? this.delegateRef.get() : null;
        if (d != null) {
            d.cacheMovedBy(indexDelta);
        }
    }

    private void callDelegateOnError(TransportResult transportResult) {
        Log.d(TAG, "Call delegate with Error "+transportResult.toString()+" cache size = "+items.size());
        OnNewData d = this.delegateRef != null ? this.delegateRef.get() : null;
        if (d != null) {
            d.onDataFetchingError(transportResult);
        }
    }

    public interface OnNewData {
        void cacheMovedBy(int indexDelta);
        void readyWithNewData(int index);
        void onDataFetchingError(TransportResult result);
    }

}
