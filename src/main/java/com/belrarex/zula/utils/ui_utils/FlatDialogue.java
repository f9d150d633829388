/*
 * Shows a message through SimpleDialogue.show with null as its second argument; the shorter
 * overloads resolve a string resource, turn off delayed dismissal and pass no callback.
 */
package com.belrarex.zula.utils.ui_utils;

import android.app.Activity;

public class FlatDialogue {
    public static void show(Activity context, int resNo) {
        show(context, context.getString(resNo));
    }

    public static void show(Activity context, String text) {
        show(context, text, false, null);
    }

    public static void show(Activity context, String text, boolean dismissAfterDelay, Runnable onDismissed) {
        SimpleDialogue.show(context, null, text, dismissAfterDelay, onDismissed);
    }

}
