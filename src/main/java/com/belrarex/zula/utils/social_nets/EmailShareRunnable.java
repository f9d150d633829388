/*
 * Opens an email composer with a subject and an HTML-formatted body when run. If no app can handle
 * it, the failure is only logged.
 */
package com.belrarex.zula.utils.social_nets;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;

import com.belrarex.zula.constants.Definitions;

public class EmailShareRunnable implements Runnable{

        private final Context context;
        private final String text;
        private String subject;

        public EmailShareRunnable(Context context, String subject, String text) {
            this.context = context;
            this.subject = subject;
            this.text = text;
        }

    @Override
    public void run() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the launch work from a non-Activity context, and CLEAR_TASK clears any
        // task the composer would join.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // A bare mailto URI makes only email apps match, and no recipient is filled in.
        intent.setData(Uri.parse("mailto:"));

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The body goes in as styled text converted from HTML markup, not as the raw tags.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(Definitions.LOG_TAG, "Failed to find activity to handle mail");
        }
    }
}
