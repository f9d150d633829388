package com.belrarex.zula.tasks.screens;

import android.app.Activity;

import com.belrarex.zula.constants.Definitions;

public class TaskCommon {

    /**
     * Restrict entrance to the task functionality.
     * When the feature is disabled, it will finish the activity it gets.
     * @param activity The calling activity
     * @return True if the feature is enabled and the activity's life can go on. Otherwise it will close the activity and return false.
     */
    public static boolean featureGate(Activity activity) {
        // When the tasks feature is off, the activity is finished here and the caller must return
        // at once.
        if (!Definitions.features.tasks) {
            activity.finish();
            return false;
        }
        return true;
    }


}
