/*
 * Sends screen views and events to Google Analytics through the EasyTracker singleton for a given
 * Context. Both sending methods first set the library's dry-run flag from NeedDryRun. They then
 * fetch the tracker and log an error instead of sending when it is null.
 */
package com.belrarex.zula.analytics;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.belrarex.zula.constants.Definitions;

public class GoogleAnalytics {

    public static void GA_SCREEN(Context context, String windowName) {
        com.google.analytics.tracking.android.GoogleAnalytics.getInstance(context).setDryRun(NeedDryRun());
        EasyTracker tracker = EasyTracker.getInstance(context);
        if (tracker == null)
            Log.e(Definitions.LOG_TAG, "dbg: ### GA_SCREEN: Tracker is NULL ###");
        else {
            // The screen name is set on the tracker itself, so the app-view hit sent next carries
            // it, and so does any later hit until it is overwritten.
            tracker.set("&cd", windowName);
            tracker.send(MapBuilder.createAppView().build());
            Log.d(Definitions.LOG_TAG, "dbg: ### GA_SCREEN: " + windowName + " ###");
        }
    }

    public static void GA_TRACK(Context context, String cat, String action, String label, Long value){
        com.google.analytics.tracking.android.GoogleAnalytics.getInstance(context).setDryRun(NeedDryRun());
        EasyTracker tracker = EasyTracker.getInstance(context);
        if (tracker == null)
            Log.e(Definitions.LOG_TAG, "dbg: ### GA_TRACK: Tracker is NULL ###");
        else {
            tracker.send(MapBuilder.createEvent(cat, action, label, value).build());
            Log.d(Definitions.LOG_TAG, String.format("dbg: ### GA_TRACK(%s, %s, %s) ###", cat, action, label));
        }
    }

    /**
     * Dry run is chosen on the emulator products "google_sdk" or "sdk", or whenever SERVER_URL
     * lacks "prod". A device whose URL contains "prod" is the only case that returns false.
     */
    public static boolean NeedDryRun(){
        return (Build.PRODUCT.equals("google_sdk") || Build.PRODUCT.equals("sdk") || !Definitions.SERVER_URL.contains("prod"));
    }
}
