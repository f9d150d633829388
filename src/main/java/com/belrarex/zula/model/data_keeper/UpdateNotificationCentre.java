/*
 * Maps tags to weakly held OnPopulatedListener lists so DataKeeper can tell subscribers when a
 * tag's data was found in memory, found on disk or fetched. subscribe skips duplicates and then
 * purges cleared references; call walks the list under the instance monitor and isolates each
 * listener's exceptions. Because references are weak, a listener stays registered only while
 * something else holds it strongly.
 */
package com.belrarex.zula.model.data_keeper;

import android.content.Context;
import android.util.Log;

import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.server_interface.transport.TransportResult;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateNotificationCentre {

    /**
     * The per-tag lists are plain ArrayLists, so each read or change of a list happens while
     * holding the instance monitor.
     */
    private ConcurrentHashMap<String, ArrayList<WeakReference<OnPopulatedListener>>> listenersMap =
            new ConcurrentHashMap<String, ArrayList<WeakReference<OnPopulatedListener>>>(5);

    private static UpdateNotificationCentre self = new UpdateNotificationCentre();

    private UpdateNotificationCentre() {
    }

    public static UpdateNotificationCentre getInstance() {
        return self;
    }

    public UpdateNotificationCentre subscribe(String tag, OnPopulatedListener onPopulatedListener) {
        // The list for a tag is created once; all changes to it happen under the instance monitor
        // below.
        listenersMap.putIfAbsent(tag, new ArrayList<WeakReference<OnPopulatedListener>>());

        synchronized (this) {
            ArrayList<WeakReference<OnPopulatedListener>> weakSubscriberList = listenersMap.get(tag);
            boolean found = false;
            for (WeakReference<OnPopulatedListener> reference : weakSubscriberList) {
                // Matching uses equals; a cleared reference yields null and never matches.
                if (onPopulatedListener.equals(reference.get())) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                weakSubscriberList.add(new WeakReference<OnPopulatedListener>(onPopulatedListener));
            }
        }

        // Runs after the monitor is released and takes it again to drop references whose listener
        // has been collected.
        sanitise(tag);
        return this;
    }

    /* Not thread safe */
    private UpdateNotificationCentre unsubscribe(String tag, OnPopulatedListener onPopulatedListener) {
        // Removes both the given listener and any cleared references in one pass.
        ArrayList<WeakReference<OnPopulatedListener>> weakSubscriberList = listenersMap.get(tag);
        if (weakSubscriberList != null && !weakSubscriberList.isEmpty()) {
            synchronized(this) {
                Iterator<WeakReference<OnPopulatedListener>> iterator = weakSubscriberList.iterator();
                while (iterator.hasNext()) {
                    WeakReference<OnPopulatedListener> frontValue = iterator.next();
                    OnPopulatedListener frontValueObject = frontValue.get();
                    if (frontValueObject == null || onPopulatedListener.equals(frontValueObject)) {
                        iterator.remove();
                    }
                }
            }
        }
        return this;
    }

    /* Notifies the live listeners subscribed to the tag */
    synchronized void call(Context context, String tag, TransportResult transportResult, OnPopulatedListener.From from) {

        ArrayList<WeakReference<OnPopulatedListener>> weakSubscriberList = listenersMap.get(tag);
        if (weakSubscriberList == null || weakSubscriberList.isEmpty())
            return;

        for (WeakReference<OnPopulatedListener> reference : weakSubscriberList) {
            OnPopulatedListener object = reference.get();
            if (object != null) {
                try {
                    object.onPopulated(context, transportResult, from);
                }
                catch (Exception e) {
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter);
                    e.printStackTrace(printWriter);
                    Log.w(Definitions.LOG_TAG, stringWriter.toString());
                }
            }
        }
    }

    private synchronized void sanitise(String tag) {
        ArrayList<WeakReference<OnPopulatedListener>> weakSubscriberList = listenersMap.get(tag);
        if (weakSubscriberList == null || weakSubscriberList.isEmpty())
            return;

        Iterator<WeakReference<OnPopulatedListener>> iterator = weakSubscriberList.iterator();
        while (iterator.hasNext()) {
            WeakReference<OnPopulatedListener> reference = iterator.next();
            if (reference.get() == null)
                iterator.remove();
        }
    }

    public static interface OnPopulatedListener {
        /**
         * Tells the listener which source produced the data.
         */
        static enum From {MemCache, DiskCache, Network};
        public void onPopulated(Context context, TransportResult transportResult, From from);
    }



}
