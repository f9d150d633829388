package com.belrarex.zula.activities.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.server_interface.types.SessionReply;
import com.belrarex.zula.utils.type_utils.StrUtils;

/**
 * Prompts for an app update. When the server still supports this client, the prompt can be
 * dismissed. Otherwise it keeps coming back until the user updates.
 */
public class ForcedUpdateActivity extends Activity {
    
    private static final String SESSION_RECORD_EXTRA = "SessionRecordExtra";
    private static final String ALREADY_ASKED_EXTRA = "AlreadyAskedExtra";
    /**
     * Static, so it lasts for the whole process. launchMeIfNeeded never relaunches once this is
     * true.
     */
    private static boolean alreadyAskedForUpdate = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.forced_update_layout);

        SessionReply sessionRecord = (SessionReply)  getIntent().getSerializableExtra(SESSION_RECORD_EXTRA);
        // Dismissal is allowed only for a valid session record whose client is still supported.
        // Otherwise the update is mandatory.
        boolean allowBalingOut     = sessionRecord.isValid() && sessionRecord.isClientSupported();

        // The message could be either an old one, or newly arrived. In any case, use whichever is non-null
        String updateMessage = sessionRecord.getUpdateMessage();
        if(!StrUtils.isValid(updateMessage))
            updateMessage = getString(R.string.update_message);

        // If you arrive from a state where you already asked the user about update, just fade away
        if(allowBalingOut && savedInstanceState != null) {
            // Restores the flag after recreation, but only for optional updates. Mandatory ones
            // ignore the saved state.
            alreadyAskedForUpdate = savedInstanceState.getBoolean(ALREADY_ASKED_EXTRA);
        }
        // Not our business to re-appear over and over; let someone else do the annoying thing
        if(allowBalingOut && alreadyAskedForUpdate) {
            finish();
        } else  {
            if(isCurrentVersionOlderThanNewOne(this, sessionRecord.getLatestVersion())) {
                // A mandatory update leaves the flag false, so launchMeIfNeeded keeps relaunching
                // this screen.
                alreadyAskedForUpdate = allowBalingOut;
                updateDialogue(updateMessage, allowBalingOut);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(ALREADY_ASKED_EXTRA, alreadyAskedForUpdate);
    }

    public static boolean launchMeIfNeeded(Context context) {
        SessionReply sessionRecord = Session.getInstance().getSessionRecord();
        boolean launched = false;
        if(!alreadyAskedForUpdate
            && sessionRecord.isValid()
            && isCurrentVersionOlderThanNewOne(context, sessionRecord.getLatestVersion())) {
            launched = true;
            Intent intent = new Intent(context, ForcedUpdateActivity.class);
            intent.putExtra(SESSION_RECORD_EXTRA, sessionRecord);
            // With both flags, an instance already on top receives the intent instead of being
            // recreated, so onCreate does not run again.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
        return launched;
    }


    private void updateDialogue(final String txt, final boolean allowCancel) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        dlg.setTitle    (getString(R.string.update_title));
        dlg.setIcon     (R.drawable.ic_launcher);
        dlg.setMessage  (txt);

        if(allowCancel) {
            dlg.setNegativeButton(R.string.update_later, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }

        dlg.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Open the download location of the upgrade version
                String updateUrl = Preferences.getStringPref(ForcedUpdateActivity.this, "latestVersionDevUrl", "");
                // With no stored URL, the tap does nothing but close the dialog, and the activity
                // stays open.
                if (updateUrl.length() > 0) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(updateUrl));
                    ForcedUpdateActivity.this.startActivity(intent);
                    finish();
                }
            }
        });

        // Let the user cancel the whole thing if the version is not really outdated, as in
        // just new 'features', not 'can't live without
        if(allowCancel) {
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(!isFinishing())
                        finish();
                }
            });
        }else {
            // Make it impossible; don't let the user get away from this...
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    (new Handler()).post(new Runnable() {
                        @Override
                        public void run() {
                            updateDialogue(txt, false);
                        }
                    });
                }
            });
        }

        // OK, truly create/show the compound!
        dlg.create();
        if(!isFinishing())
            dlg.show();
    }

    /**
     * Compares dotted components left to right over the shorter length. "1.3.2" against latest
     * "1.4" gives 1-1=0, then 4-3=1, so the result is outdated. "1.3" against "1.3.1" is not
     * outdated.
     */
    private static boolean isCurrentVersionOlderThanNewOne(Context context, String latest) {
        // check to see we're at the proper version of the client
        // Compare the currently installed version with the ones the server keeps (which we
        // obtain in the session record)
        boolean outdated = false;
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo("com.belrarex.zula", PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }
        String current = "";
        if(pInfo != null) {
            current = pInfo.versionName;
        }
        // An unknown installed version never counts as outdated, and the debug simulation flag is
        // not applied in that case.
        if(current.length() == 0)
            outdated = false;
        else {
            String[] currentComponents = current.split("\\.");
            String[] latestComponents = latest.split("\\.");

            // All the tests will be done on the minumum of the two substrings...
            boolean done = false;
            boolean result = false;
            int gap;
            int numElements = Math.min(currentComponents.length, latestComponents.length);
            for(int i = 0; !done && i < numElements; i++) {
                // The string might contain version string like '1.3b1'...
                try {
                    gap = Integer.valueOf(latestComponents[i]) - Integer.valueOf(currentComponents[i]);
                }catch(Exception ex) {
                    // Non-numeric parts such as "3b1" are compared as strings. For example, "10b"
                    // sorts before "9".
                    gap = latestComponents[i].compareTo(currentComponents[i]);
                }
                if(gap > 0) {
                    // The latest version is strictly newer, and the company is encouraging you to update
                    result = true;
                } else {
                    result = false;
                }
                // We are upon versions, not equality; once we spot a difference, we have
                // to act upon it, not continue around the loop..
                if(gap != 0) {
                    // The first unequal component decides, and later components are ignored.
                    done = true;
                } else {
                    done = false;
                }
            }
            outdated = result || Definitions.DebugFeatures.simulateForcedUpdate;
        }
        return outdated;
    }
}
