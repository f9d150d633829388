/*
 * Base for a unit of work sent by the retrying queue. Subclasses perform the send in process(),
 * keep the TransportResult, compute a unique id and serialize themselves. Success is read from
 * that stored result. A weakly held finish listener can be notified with it.
 */
package com.belrarex.zula.model.server_interface.retrying_sender;

import android.content.Context;

import com.belrarex.zula.model.server_interface.transport.TransportResult;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class SenderJob
{
    protected String uniqueId;
    protected WeakReference<OnFinishListener> listenerWeakReference;
    protected TransportResult transportResult;

    public TransportResult getTransportResult()
    {
        return transportResult;
    }

    abstract public TransportResult process(Context context, String threadName);
    abstract protected String computeUniqueId();
    abstract public JSONObject toJson();
    abstract public SenderJob fromJson(JSONObject json);

    @Override
    public boolean equals(Object o)
    {
        // uniqueId is assigned only in setOnFinishListener, so that must be called on both jobs
        // before they are compared.
        return (o instanceof SenderJob) && ((SenderJob) o).uniqueId.equals(uniqueId);
    }

    public boolean isSuccess()
    {
        // A missing result, as before process() has run, counts as failure.
        return transportResult !=null && transportResult.isSuccess();
    }

    public static interface OnFinishListener
    {
        void onFinished(TransportResult transportResult, Object relevantData);
    }

    public SenderJob setOnFinishListener(WeakReference<OnFinishListener> listener)
    {
        this.listenerWeakReference = listener;
        // The id is recomputed every time a listener is set, including when the listener is
        // inherited from another job.
        this.uniqueId = computeUniqueId();
        return this;
    }

    public SenderJob inheritListenerFromJob(SenderJob otherJob)
    {
        setOnFinishListener(otherJob.listenerWeakReference);
        return this;
    }

    protected void callOnFinishListener(Object relevantData)
    {
        OnFinishListener listener = null;

        // The listener is skipped if none was set or it has already been garbage-collected.
        if(listenerWeakReference != null)
            listener = listenerWeakReference.get();

        if(listener != null)
            listener.onFinished(transportResult, relevantData);
    }
}
