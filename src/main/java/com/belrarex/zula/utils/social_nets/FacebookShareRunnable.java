/*
 * Shares formatted text through an installed Facebook app when run. It finds a matching app by
 * asking the package manager for plain-text share handlers. If none is found, it asks whether to
 * open the Play store listing instead.
 */
package com.belrarex.zula.utils.social_nets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.belrarex.zula.SocialNetSendingDelegate;
import com.belrarex.zula.utils.dummies.DummyDialogueOnClickListener;
import com.belrarex.zula.utils.google_play.GooglePlayUtils;

import java.util.List;

public class FacebookShareRunnable implements Runnable, SocialNetSendingDelegate{

    private final String textToSend;
    private final Activity parentActivity;

    public FacebookShareRunnable(Activity parentActivity, String textFormat, String zulaName, String link){
        this.parentActivity = parentActivity;
        // Formats once, at construction: textFormat gets zulaName as its first argument and link
        // as its second, for example "%s invited you: %s".
        this.textToSend = String.format(textFormat, zulaName, link);
    }

    @Override
    public void run(){
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, textToSend);

        //see if the facebook app is installed
        boolean found=false;
        // Lists every activity that accepts the plain-text send intent, so only Facebook packages
        // that can actually share are considered.
        List<ResolveInfo> resInfo = parentActivity.getPackageManager().queryIntentActivities(share, 0);
        for (ResolveInfo info : resInfo) {
            // Substring match: the first handler whose package name contains com.facebook is
            // chosen, and the loop stops there.
            if (info.activityInfo.packageName.contains("com.facebook")){
                // Pinning the package skips the system chooser and sends straight to that app.
                share.setPackage(info.activityInfo.packageName);
                found=true;
                break;
            }
        }

        //Facebook app found
        if (found){
            parentActivity.startActivity(share);
        }
        //Facebook not installed - show the dialogue saying that
        else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(parentActivity);
            dialogBuilder.setTitle("Facebook not installed");
            dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
            dialogBuilder.setMessage("Would you like to install it now?");
            dialogBuilder.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GooglePlayUtils.launchPlayFor(parentActivity, "com.facebook.katana");
                        }
                    });
            dialogBuilder.setNegativeButton("No", new DummyDialogueOnClickListener());
            dialogBuilder.create().show();
        }
    }

    /**
     * Empty body; it only satisfies SocialNetSendingDelegate.
     */
    @Override
    public void updateUIFromAccountRequest(String networkName, String networkId) {

    }
}
