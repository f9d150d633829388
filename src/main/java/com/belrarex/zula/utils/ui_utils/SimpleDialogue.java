package com.belrarex.zula.utils.ui_utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

/**
 * Simple usage for simple dialogues
 */
public class SimpleDialogue {


    /**
     * Gives a simple alert dialogue. Think allerts.
     * @param context Must be an Activity, otherwise ignored
     * @param message Message
     * @param title  Optional title
     */
    public static void show(Context context, String title,  String message){
        show(context, title, message, false, null);
    }


    /**
     * Same as show(context, title, message) but can be made to close by itself after a delay based on the message length
     * @param context Must be an Activity, otherwise ignored
     * @param title  Optional title
     * @param message Message
     * @param dismissAfterDelay Close by itself after the delay or not
     * @param whenDone What to run when you're done
     */
    public static void show(final Context context, final String title, final String message, final boolean dismissAfterDelay, final Runnable whenDone){
        if(context != null) {
            // Dialogs are built and shown on the main thread. Calls from other threads are posted
            // to the main looper.
            if (Looper.getMainLooper() == Looper.myLooper())
                showSync(context, title, message, dismissAfterDelay, whenDone);
            else
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        showSync(context, title, message, dismissAfterDelay, whenDone);
                    }
                });
        }
    }


    /**
     * Shows the dialogue on the current (main) thread
     * @param context
     * @param title
     * @param message
     */
    private static void showSync(Context context, String title,  String message, final boolean dismissAfterDelay, final Runnable whenDone){

        //Ignore if activity is gone
        try {
            // A non-Activity context makes this cast throw, and the catch returns. Such contexts
            // are ignored, as are finishing activities.
            if(((Activity)context).isFinishing())
                return;
        }catch (Throwable t){
            return;
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        if(title != null)
            builder.setTitle(title);

        // Not cancelable, so back or an outside touch cannot close it. Only OK or the timer does.
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton("OK", new OnPositiveClickListener(whenDone));

        AlertDialog alert = builder.create();

        // The delay grows with message length. For example, a 20-character message gives 3000 + 20
        // * 100 = 5000 ms.
        if(dismissAfterDelay){
            //Note: we do not set touch listener to dismiss
            setRemovalTimer(alert, 3000 + message.length() * 100, whenDone);
        }

        if(context instanceof Activity && ! ((Activity)context).isFinishing())
            alert.show();
    }


    private static void setRemovalTimer(final AlertDialog alert, final int time, final Runnable whenDone){
        // This Handler uses the current thread's looper. showSync only runs on the main thread, so
        // the timer fires there.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                try {
                    // OK already dismisses the dialog and runs whenDone. The isShowing check keeps
                    // the timer from running whenDone a second time.
                    if(alert.isShowing()) {
                        alert.dismiss();

                        if(whenDone != null)
                            whenDone.run();
                    }
                }catch (Exception e){
                }
            }
        }, time);
    }


    private static class OnPositiveClickListener implements  DialogInterface.OnClickListener{
        private final Runnable whenDone;

        public OnPositiveClickListener(Runnable whenDone) {
            this.whenDone = whenDone;
        }
        @Override
        public void onClick(DialogInterface dialog, int id) {
            if(whenDone != null)
                whenDone.run();
        }
    }

}
