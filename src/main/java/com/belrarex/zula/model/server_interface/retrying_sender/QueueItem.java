/*
 * Wraps a SenderJob in the retrying queue together with its retry budget, completion flag and
 * creation time. It converts itself to and from JSON so failed items can be stored and rebuilt.
 * The queue worker calls retry() in a loop and marks completion from the job's success. It then
 * uses isFailed() or isCompleted() to decide whether the item joins or leaves the failures list.
 */
package com.belrarex.zula.model.server_interface.retrying_sender;

import com.belrarex.zula.utils.json.JsonParser;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

class QueueItem
{
    private static final String IS_COMPLETED = "isCompleted";
    private static final String JOB_CLASS_NAME = "JobClassName";
    private static final String JOB_JSON_KEY = "JobJsonKey";
    private static final String SPAWN_TIME_STAMP_JSON_KEY = "SpawnTimeStampJsonKey";
    private SenderJob job;
    /**
     * This value is not written to JSON, so a restored item starts again with
     * DEFAULT_RETRIES_LEFT.
     */
    int retriesLeft = DEFAULT_RETRIES_LEFT;
    private boolean completed = false;
    /**
     * Creation time in epoch milliseconds. A restore overwrites it with the stored value, and
     * SenderQueue uses it to remove items by age.
     */
    private long spawnTimeStamp = new Date().getTime();

    public static final int DEFAULT_RETRIES_LEFT = 3;

    public QueueItem(SenderJob job)
    {
        setJob(job);
    }

    public QueueItem(JSONObject json)
    {
        fromJson(json);
    }

    /**
     * The counter is decremented after the check. Starting from 3, the calls return true, true,
     * true, then false with the counter at -1, so a budget allows three attempts. A completed item
     * returns false without using any budget.
     */
    public boolean retry()
    {
        if(completed)
            return false;
        else
            return retriesLeft-- > 0;
    }

    public boolean isFailed()
    {
        // A completed item is never counted as failed, even when its budget is used up.
        return !completed && retriesLeft<=0;
    }

    public void completed(boolean flag)
    {
        completed = flag;
    }

    public boolean isCompleted()
    {
        return completed;
    }

    public long getSpawnTimeStamp()
    {
        return this.spawnTimeStamp;
    }

    public JSONObject toJson() throws JSONException
    {
        return new JSONObject()
                .put(JOB_CLASS_NAME, job.getClass().getName())
                .put(JOB_JSON_KEY, job.toJson())
                .put(IS_COMPLETED, completed)
                .put(SPAWN_TIME_STAMP_JSON_KEY, spawnTimeStamp)
                ;
    }

    public SenderJob getJob() {
        return job;
    }

    public void setJob(SenderJob job) {
        this.job = job;
    }

    private QueueItem fromJson(JSONObject json)
    {
        completed = JsonParser.getBoolean(json, IS_COMPLETED);
        String jobClassName = JsonParser.getString(json, JOB_CLASS_NAME);

        try {
            // The job is rebuilt by reflection from its stored class name, so each SenderJob
            // subclass needs an accessible no-argument constructor. Any failure here becomes an
            // IllegalArgumentException.
            this.job = (SenderJob) Class.forName(jobClassName).newInstance();
        }
        catch(Exception e) {
            throw new IllegalArgumentException("Cannot create job of class " + jobClassName, e);
        }

        this.job.fromJson(JsonParser.getJsonObject(json, JOB_JSON_KEY));
        this.spawnTimeStamp = JsonParser.getLong(json, SPAWN_TIME_STAMP_JSON_KEY);
        return this;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality is delegated to the jobs' unique ids, which lets failures.remove drop a stored
        // item when an equal job completes.
        return (o instanceof QueueItem) && ((QueueItem) o).getJob().equals(this.getJob());
    }
}
