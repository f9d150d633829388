/*
 * Entry points for starting calls. Both start methods first check connectivity, showing a toast
 * and returning when offline, then call canMakeCalls. They then build a CallRequest and pass it to
 * CallActivity.startTheCallActivity. A one-on-one request is built and launched on the caller's
 * thread; a group request is built and launched inside a job submitted to a new JobManager.
 */
package com.belrarex.zula.voice.policies;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.broadcast_receivers.NetworkState;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.server_interface.types.GroupDetails;
import com.belrarex.zula.utils.Toasts;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.voice.screens.CallActivity;
import com.belrarex.zula.voice.screens.CallRequest;

import java.util.ArrayList;

public class CallPolicies {

    /**
     * Warns the user if calls are disabled
     * @param bShowToast - should we show a toast if calls are disabled?
     * @return always true
     */
    public static boolean canMakeCalls( Context context, boolean bShowToast )
    {
        // When forceEnableVoice is set, the preference is not read and no toast is shown.
        if( !Definitions.features.forceEnableVoice )
        {
            if ( Preferences.getBooleanPref( context, "callsDisabled", false ) )
            {
                if ( bShowToast ) {
                    // The toast text comes from the stored disabledCallsMessage preference, with
                    // an empty default when it is absent.
                    Toast badCallsToast = Toast.makeText(context, Preferences.getStringPref(context, "disabledCallsMessage", ""), Toast.LENGTH_LONG);
                    badCallsToast.setGravity(Gravity.CENTER, 0, 0);
                    badCallsToast.show();
                }
            }
        }
        // True is returned on every path; callsDisabled only decides whether the warning toast is
        // shown.
        return true;
    }

    public static void startOneOnOneCall(final Context context, final String destPurpleId, final String toC2cId, final String displayName ) {

        if( !NetworkState.isConnected( context ) ) {
            Toasts.GlobShowToast(context, R.string.toast_no_internet);
            return;
        }

        // canMakeCalls returns true in every case, so this return is never taken. A disabled-calls
        // warning shows and the call still proceeds.
        if( !CallPolicies.canMakeCalls( context, true ) ) {
            return;
        }

        {
            CallRequest callRequest = new CallRequest();
            callRequest.setGroupCall( false );
            callRequest.setPurpleId( destPurpleId );
            callRequest.setToC2CId( toC2cId );
            callRequest.setDisplayName( displayName );
            // One-on-one requests are marked as addressed by email; group requests are marked as
            // not.
            callRequest.setUserIsEmail( true );
            CallActivity.startTheCallActivity(context, callRequest);
            return;
        }
    }

    public static void startGroupCall(final Context context, final String purpleGroupId, final String groupName, final String c2callGroupId, final ArrayList<GroupDetails.Member> members ) {

        if( !NetworkState.isConnected( context ) ) {
            Toasts.GlobShowToast(context, R.string.toast_no_internet);
            return;
        }

        if( !CallPolicies.canMakeCalls( context, true ) ) {
            return;
        }

        // Each group call gets a new JobManager. The request is built and the activity started
        // inside the submitted Runnable, on whatever thread JobManager uses.
        JobManager jobManager = new JobManager();
        jobManager.submit(new Runnable() {
            @Override
            public void run() {

                // The members list is stored in the request by reference, without a copy.
                CallRequest callRequest = new CallRequest()
                    .setGroupCall( true )
                    .setUserIsEmail( false )
                    .setGroupMembers( members )
                    .setDisplayName( groupName )
                    .setPurpleId(purpleGroupId)
                    .setToC2CId( c2callGroupId );

                CallActivity.startTheCallActivity(context, callRequest);
            }
        });
    }
}
