/*
 * Forwards the start and finish events of an asynchronous send to one AsyncSendListener, held only
 * through a WeakReference so the manager does not keep it alive. Each event looks the listener up
 * afresh. It is dropped silently when no listener was set or the listener has been collected.
 */
package com.belrarex.zula.model.server_interface;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class AsyncListenerManager
{
    private WeakReference<AsyncSendListener> listenerWeakReference = null;

    public AsyncListenerManager setListener(AsyncSendListener listener)
    {
        // Setting a listener replaces the previous one, and returning this allows chained calls.
        this.listenerWeakReference = new WeakReference<AsyncSendListener>(listener);
        return this;
    }

    public void callStarted(Object sendObject)
    {
        AsyncSendListener listener = getListener();
        if(listener != null)
            listener.started(sendObject);
    }

    public void callFinished(String server_function, Exception exception, JSONObject jsonObject)
    {
        AsyncSendListener listener = getListener();
        if(listener != null)
            listener.finished(server_function, exception, jsonObject);
    }

    private AsyncSendListener getListener()
    {
        if(listenerWeakReference!=null)
            return listenerWeakReference.get();
        else
            return null;
    }
}
