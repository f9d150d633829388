/*
 * Gates debug and warning log output on a single debug flag, so sensitive strings reach logcat
 * only when that flag is on.
 */
package com.belrarex.zula.utils.logging;

import android.util.Log;

import com.belrarex.zula.constants.Definitions;

public class LogUtils {

    public static void sens(String notificationTag, String stringToLog){
        if (Definitions.DebugFeatures.wildWestLoggingEnabled){
            Log.d(notificationTag, stringToLog);
        }
    }

    /**
     * Same flag check as the outer method, but logs at warning level.
     */
    public static class W{
        public static void sens(String notificationTag, String stringToLog){
            if (Definitions.DebugFeatures.wildWestLoggingEnabled){
                Log.w(notificationTag, stringToLog);
            }
        }
    }
}
