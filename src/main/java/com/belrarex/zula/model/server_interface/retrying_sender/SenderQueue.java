/*
 * Runs SenderJobs on named LooperThreads, retrying each up to its budget and keeping items that
 * still fail in a shared failures list. addJob appends a QueueItem to the queue for that name and
 * posts one ThreadRunnable to that name's looper. Each runnable takes one item from the head of
 * the queue, so posts and items match one to one. The failures list can be saved to and restored
 * from a JSON file, and items older than a day are dropped when saving. The single instance keeps
 * the application Context captured on the first addJob.
 */
package com.belrarex.zula.model.server_interface.retrying_sender;

import android.content.Context;
import android.util.Log;

import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.caches.JsonStorageUtils;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.threading.LooperThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SenderQueue
{
    private static final String FAILED_JSON_KEY = "Failed";
    private static final String FAILURES_FILE_NAME = "SenderQueueFailures";
    /**
     * One day in milliseconds: 24*60*60*1000 = 86,400,000.
     */
    private static final int MAX_AGE = 24*60*60*1000;
    private static SenderQueue instance = new SenderQueue();
    private Context context;

    /**
     * Pending items keyed by thread name; each name gets its own queue and its own LooperThread.
     */
    ConcurrentHashMap<String, ConcurrentLinkedQueue<QueueItem>> queues = new ConcurrentHashMap<String, ConcurrentLinkedQueue<QueueItem>>();
    ConcurrentHashMap<String, LooperThread> loopers = new ConcurrentHashMap<String, LooperThread>();

    /**
     * Items whose retries ran out without success. isJobInFailedQueue and save() both read from
     * this list.
     */
    ConcurrentLinkedQueue<QueueItem> failures = new ConcurrentLinkedQueue<QueueItem>();

    public static SenderQueue getInstance()
    {
        return instance;
    }

    public boolean isJobInFailedQueue(SenderJob job)
    {
        for(QueueItem item : failures)
        {
            // The match uses SenderJob.equals, so any job with the same unique id counts.
            if(item.getJob().equals(job)) return true;
        }
        return false;
    }

    public void clearJobsOlderThan(long maxAge, boolean alsoIncludePendingJobs)
    {
        // A single current time is used for every list, so all entries are measured against the
        // same instant.
        long relativeTo = new Date().getTime();

        clearOldItems(failures, maxAge, relativeTo);

        if(alsoIncludePendingJobs)
            for(ConcurrentLinkedQueue<QueueItem> queue : queues.values())
                clearOldItems(queue, maxAge, relativeTo);
    }

    public SenderJob addJob(final Context context, final String threadName, final SenderJob senderJob)
    {
        // Only the first caller's Context is kept, and it is converted to the application context
        // so no Activity is retained.
        if(this.context == null) this.context = context.getApplicationContext();

        // putIfAbsent keeps an existing queue, so concurrent first calls for one name share a
        // single queue.
        queues.putIfAbsent(threadName, new ConcurrentLinkedQueue<QueueItem>());
        queues.get(threadName).add(new QueueItem(senderJob));

        // The containsKey check avoids building a LooperThread on most calls, and putIfAbsent
        // keeps whichever thread was stored first.
        if (!loopers.containsKey(threadName))
            loopers.putIfAbsent(threadName, new LooperThread(threadName));
        // Each added job posts one runnable. That runnable processes the head item, which is not
        // necessarily this job if earlier items are still waiting.
        loopers.get(threadName).post(new ThreadRunnable(threadName));

        return senderJob;
    }

    private void clearOldItems(ConcurrentLinkedQueue<QueueItem> collection, long maxAge, long relativeTo)
    {
        Iterator<QueueItem> itr = collection.iterator();
        while(itr.hasNext())
        {
            QueueItem item = itr.next();
            // Only strictly older items are removed. With maxAge 86,400,000, an item created
            // exactly one day ago stays, and one created a millisecond earlier goes.
            if((relativeTo - item.getSpawnTimeStamp()) > maxAge)
            {
                itr.remove();
            }
        }
    }

    private void save()
    {
        // Only failures are pruned before saving; pending queues are left alone, and nothing older
        // than MAX_AGE is written.
        clearJobsOlderThan(MAX_AGE, false);
        JSONArray array = new JSONArray();
        for(QueueItem item : failures)
        {
            try
            {
                // An item that cannot be serialized is left out, while the other items are still
                // saved.
                array.put(item.toJson());
            }
            catch(JSONException e)
            {
                //nothing to do
            }
        }

        try
        {
            JSONObject json = new JSONObject()
                    .put(FAILED_JSON_KEY, array);

            new JsonStorageUtils(context).write(FAILURES_FILE_NAME, json);
        }
        catch (Exception e)
        {
            // A write failure is only logged; the in-memory failures are unchanged.
            Log.w(Definitions.LOG_TAG, "Failed to save post queue");
        }
    }

    private void restore(Context context)
    {
        try
        {
            JSONObject json = new JsonStorageUtils(context).readJson(FAILURES_FILE_NAME);
            ArrayList<JSONObject> array = JsonParser.parseJsonArray(json, FAILED_JSON_KEY, JSONObject.class);
            // The in-memory list is replaced only after the file has been read and parsed. An
            // exception while rebuilding an item stops the loop and leaves the list partly filled.
            failures.clear();
            for(JSONObject item : array)
            {
                failures.add(new QueueItem(item));
            }
        }
        catch(Exception e)
        {
            Log.w(Definitions.LOG_TAG, "Failed to restore post queue");
        }
    }

    /**
     * Shuts down and forgets the named looper, so a later addJob with that name creates a new
     * thread. Items still queued under the name stay in queues.
     */
    public void gracefullyFinish(String threadName)
    {
        if(loopers != null)
        {
            LooperThread thread = loopers.get(threadName);
            if(thread != null)
            {
                thread.shutdown();
                loopers.remove(threadName);
            }
        }
    }

    private class ThreadRunnable implements Runnable
    {
        private final String name;

        public ThreadRunnable(String name)
        {
            this.name = name;
        }

        private void processJob(String name)
        {
            QueueItem item;
            try
            {
                ConcurrentLinkedQueue<QueueItem> queue = queues.get(name);
                // remove() throws on an empty queue, and a missing queue throws on access. Both
                // end this run with nothing done.
                item = queue.remove();
            }
            catch(Exception e)
            {
                return;
            }

            // Up to DEFAULT_RETRIES_LEFT attempts run back to back with no delay. The loop stops
            // as soon as one process call succeeds.
            while(item.retry())
            {
                SenderJob job = item.getJob();
                Log.d(Definitions.LOG_TAG, "Posting " + job.uniqueId);
                job.process(context, name);
                item.completed(job.isSuccess());
            }

            // A failed item joins failures. A completed one is removed from failures in case an
            // equal job was stored there by an earlier run.
            if(item.isFailed())
            {
                failures.add(item);
            }
            else if(item.isCompleted()) //this was in failures queue earlier
            {
                failures.remove(item);
            }
        }

        @Override
        public void run() {
            processJob(name);
        }
    }
}
