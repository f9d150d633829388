package com.belrarex.zula.utils.social_nets;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

/**
 * Shares a text through the Twitter app, or through Twitter's web page when the app is not
 * installed.
 */
public class TwitterShareRunnable implements Runnable {

    private final Context context;
    private final String textToSend;

    /**
     * textFormat receives zulaName as its first argument and link as its second.
     */
    public TwitterShareRunnable(Context context, String textFormat, String zulaName, String link) {
        this.context = context;
        this.textToSend = String.format(textFormat, zulaName, link);
    }

    @Override
    public void run() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, textToSend);

        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(share, 0)) {
            if (info.activityInfo.packageName.contains("com.twitter")) {
                share.setPackage(info.activityInfo.packageName);
                context.startActivity(share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
        }

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(textToSend)));
        context.startActivity(web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
