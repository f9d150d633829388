/*
 * Shows the full-screen voice call screen for outgoing, ringing and ongoing calls, which the SDK
 * facade SCCoreFacade and C2CallStateMachine drive. The static factories build intents that carry
 * either a serialized CallRequest or ringing and group flags. processParameters runs from both
 * onCreate and onNewIntent and picks one path: place a call, ring, show the ongoing call, or go
 * back to the hub. Friend and group lookups and call attempts run as JobManager jobs, which post
 * their results to the UI through applyToScreen. EventListener is attached in onResume and
 * detached in onPause; it switches the buttons fragment on status changes and finishes after
 * MESSAGE_DELAY. While a call runs, a Chronograph subscription repaints the elapsed time and
 * signal bars, and a TERMINATE_ACTIVITY_ACTION broadcast finishes the screen.
 */
package com.belrarex.zula.voice.screens;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belmevia.sdk.pub.c2callclient.events.SCEventSource;
import com.belmevia.sdk.pub.common.SCCallStatus;
import com.belmevia.sdk.pub.common.SCFriendGroup;
import com.belmevia.sdk.pub.common.SCGroupCall;
import com.belmevia.sdk.pub.core.C2CallSdk;
import com.belmevia.sdk.pub.db.data.SCBoardEventData;
import com.belmevia.sdk.pub.db.data.SCFriendData;
import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.belmevia.sdk.pub.facade.SCEventListenerFacade;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.HubActivity;
import com.belrarex.zula.analytics.GoogleAnalytics;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.server_interface.transport.VoiceTransport;
import com.belrarex.zula.model.server_interface.types.GroupDetails;
import com.belrarex.zula.utils.BitmapUtils;
import com.belrarex.zula.utils.logging.LogUtils;
import com.belrarex.zula.utils.network_state.WifiAndDataStrength;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.utils.threading.LooperThread;
import com.belrarex.zula.utils.threading.LooperThreadRegister;
import com.belrarex.zula.utils.time.Chronograph;
import com.belrarex.zula.utils.time.HumanTime;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;
import com.belrarex.zula.voice.c2call_wrapper.C2CallInterface;
import com.belrarex.zula.voice.c2call_wrapper.C2CallStateMachine;
import com.belrarex.zula.voice.c2call_wrapper.C2CallUserDataInfo;
import com.belrarex.zula.voice.c2call_wrapper.CallNotificationHandler;
import com.belrarex.zula.voice.c2call_wrapper.CallStatus;
import com.belrarex.zula.voice.c2call_wrapper.SoundsManager;
import com.belrarex.zula.voice.policies.NotificationDefaultReceiver;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;
import java.util.TimerTask;

/**
 * Several fields here, such as farEndC2CallId and farEndName, are written both from background
 * JobManager jobs and from the UI thread. onPause reads them to build the call notification.
 */
public class CallActivity extends Activity
{
    private static final String C2CALL_LOG_TAG = "C2CallActivity";
    public static final String CALLEE_EXTRA = "CalleeExtra";
    /**
     * The action is derived from this class's canonical name, so it belongs to this screen.
     * stopTheCallActivity sends it limited to this package, and the receiver registered in
     * onCreate listens for it.
     */
    public static final String TERMINATE_ACTIVITY_ACTION = CallActivity.class.getCanonicalName() + ".TerminateActivityAction";
    private static final String GROUP_CALL_EXTRA = "GroupCallExtra";
    private static final String CALL_RINGING_EXTRA = "CallRingingExtra";
    private static final String CALL_REQUEST_EXTRA = "CallRequestExtra";
    private static final String CALL_DISPLAY_NAME = "CallDisplayNameExtra";
    private static final String CALL_AVATAR_URL = "CallAvatarUrl";
    public static final String GROUP_ID_EXTRA = "GroupIdExtra";
    /**
     * Given in milliseconds to Handler.postDelayed: the final status text stays on screen for 2000
     * ms before finish().
     */
    public static final int MESSAGE_DELAY = 2000;
    /**
     * Added in onResume, then removed in onPause and in abortCallAndLeave, so SDK events reach
     * this screen only while it is in the foreground and not aborting.
     */
    private EventListener listener = new EventListener();
    /**
     * Set by onOutgoingCall and onIncomingCall, only ever OR-ed upward by the Connected handler,
     * and reset to false only by reInit.
     */
    private boolean isGroupCall = false;
    private BroadcastReceiver terminationBroadcastReceiver;
    /**
     * Tracks whatever fragment was last put in callButtonsContainer, so it can be removed or
     * handed group call details.
     */
    private Fragment currentFragment = null;
    /**
     * Assigned only in onIncomingCall. It is preferred as the group lookup id there and compared
     * against the callee in onGroupCallTerminated.
     */
    private String groupId;

    /**
     * Reset right after an outgoing call attempt. Its elapsed time is what refreshTheMetersSection
     * displays.
     */
    private Chronograph chronograph;
    private Handler mainThreadHandler;
    /**
     * Fetched by name from the register in onCreate and shut down in onDestroy.
     */
    private LooperThread looperThread;
    private WifiAndDataStrength signalStrengthMeter = new WifiAndDataStrength();
    /**
     * Set by setupForCallRinging and cleared by stopSounds. onResume uses it to restart a ringtone
     * that onPause or onStop silenced.
     */
    private boolean shouldRing = false;
    public static final String CANCEL_NOTIFICATIONS_EXTRA = "CancelNotificationExtra";
    /**
     * The default true is always overwritten in onCreate, where a missing extra reads as false.
     * onNewIntent does not read the extra again.
     */
    private boolean shouldCancelNotification = true;

    /**
     * These three values describe the far end for the notification that onPause posts while a call
     * is still live.
     */
    private String farEndName = null;
    private String farEndC2CallId = null;
    private String currentAvatarUrl = null;

    /**
     * Always marks the intent as ringing, so processParameters takes the incoming-call path.
     */
    public static void startTheCallActivity(Context context, boolean isGroupCall, String groupId)
    {
        context.startActivity(createIntentForStarting(context, true, isGroupCall, groupId));
    }

    public static void startTheCallActivity(Context context, CallRequest request)
    {
        Intent intent = intentToStartTheActivity(context, request);
        context.startActivity(intent);
    }

    /**
     * TerminationBroadcastReceiver finishes the activity on any broadcast with this action; it
     * does not read the callee extra.
     */
    public static void stopTheCallActivity(Context context, String callee)
    {
        Intent intent = new Intent(TERMINATE_ACTIVITY_ACTION).setPackage(context.getPackageName()).putExtra(CALLEE_EXTRA, callee);
        context.sendBroadcast(intent);
    }


    /**
     * NEW_TASK allows starting from a non-activity context. SINGLE_TOP routes a start to
     * onNewIntent when this screen is already on top, instead of creating a second instance.
     */
    public static Intent intentToStartTheActivity(Context context, CallRequest request)
    {
        return new Intent(context, CallActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(CALL_REQUEST_EXTRA, request);
    }

    /**
     * This variant carries no display name or avatar, so the ongoing-call branch of
     * processParameters receives nulls for both.
     */
    public static Intent createIntentForStarting(Context context, boolean isRinging, boolean isGroupCall, String groupId)
    {
        return new Intent(context, CallActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(CALL_RINGING_EXTRA, isRinging)
                .putExtra(GROUP_CALL_EXTRA, isGroupCall).putExtra(GROUP_ID_EXTRA, groupId);
    }

    public static Intent createIntentForStarting(Context context, boolean isRinging, boolean isGroupCall, String groupId, String displayName, String avatarUrl)
    {
        return new Intent(context, CallActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(CALL_RINGING_EXTRA, isRinging)
                .putExtra(GROUP_CALL_EXTRA, isGroupCall).putExtra(GROUP_ID_EXTRA, groupId)
                .putExtra(CALL_DISPLAY_NAME, displayName)
                .putExtra(CALL_AVATAR_URL, avatarUrl);
    }

    /**
     * Builds one "key:value" line per entry, in keySet order. A null value throws at toString(),
     * and the catch writes "key => null" instead. For example, a=1 and b=null give "a:1\nb =>
     * null\n".
     */
    public String logBundle (Bundle bundle)
    {
        StringBuilder builder = new StringBuilder();
        Set<String> keys = bundle.keySet();

        if (keys != null)
            for (String k : keys)
            {
                try
                {
                    builder.append(k).append(":").append(bundle.get(k).toString()).append("\n");
                }
                catch (NullPointerException e)
                {
                    builder.append(k).append(" => null\n");
                }
            }


        return builder.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(C2CALL_LOG_TAG, "onCreate " + logBundle(getIntent().getExtras()));

        //  a little time stopper
        chronograph = new Chronograph();

        //  establish a looper thread
        looperThread = LooperThreadRegister.getInstance().createOrGet("VoiceControls");

        //  prepare the scene
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // Together these flags let the call screen appear over the lock screen, dismiss the
        // keyguard, wake the display and keep it on during the call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.call_activity);
        // Read before processParameters, and used later by onResume to clear the notification
        // whose id is in "CancelIdExtra".
        shouldCancelNotification = getIntent().getBooleanExtra(CANCEL_NOTIFICATIONS_EXTRA, false);
        processParameters(getIntent());
        // Bound to the main looper. The listener uses it to post fragment removal and a delayed
        // finish().
        mainThreadHandler = new Handler(getMainLooper());

        //  register the broadcast
        terminationBroadcastReceiver = new TerminationBroadcastReceiver();
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(terminationBroadcastReceiver, new IntentFilter(TERMINATE_ACTIVITY_ACTION));

    }

    @Override
    protected void onDestroy()
    {
        // Releases what onCreate and setupForOngoingCall started: the named looper thread, the
        // timer subscription and the signal strength meter.
        looperThread.shutdown();
        chronograph.unsubscribe();
        signalStrengthMeter.stop(this);

        unregisterReceiver(terminationBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops SDK services whenever the screen leaves the foreground. onResume starts them
        // again.
        SCCoreFacade.instance().stopServices(this);
        // Used when no valid far-end name has reached applyToScreen.
        String displayName = StrUtils.allValid(farEndName) ? farEndName : "UNKNOWN CALLER ID";
        // While a call is running or ringing either way, a notification lets the user return to
        // it. Otherwise only the incoming ringtone is stopped.
        if (someCallOnAnyState())
        {
            new CallNotificationHandler(getApplicationContext()).buildNotification(displayName, farEndC2CallId, currentAvatarUrl);

        }
        else
            SoundsManager.getInstance().stopRingingIn(this);

        SCCoreFacade.instance().removeEventListener(listener);
        // Mirrors the start in onResume.
        C2CallSdk.instance().getProximityHandler().stop();

        // onResume subscribes again through subscribeToTimerRefresh.
        chronograph.unsubscribe();
    }

    /**
     * True when the SDK reports a running call, or when the state machine is in RINGING_IN or
     * RINGING_BACK.
     */
    private boolean someCallOnAnyState()
    {
        C2CallStateMachine.Insights insights = C2CallStateMachine.getInstance().getInsights();
        CallStatus status = insights.getCallStatus();
        return SCCoreFacade.instance().isCallRunning() || status == CallStatus.RINGING_IN || status == CallStatus.RINGING_BACK;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if (shouldCancelNotification)
        {
            try
            {
                // The notification id comes from the extra "CancelIdExtra", with 0 when absent. A
                // NullPointerException from this removal is swallowed.
                new CallNotificationHandler(this).removeNotification(getIntent().getIntExtra("CancelIdExtra", 0));
            }
            catch (NullPointerException e)
            {

            }
        }
        SCCoreFacade.instance().startServices(this);
        SCCoreFacade.instance().addEventListener(listener);

        // onPause and onStop stop the ringtone, so returning to a screen that is still ringing
        // restarts it unless it already plays.
        if (shouldRing && !SoundsManager.getInstance().isRingtonePlaying())
            SoundsManager.getInstance().signalForRingingCall(this);

        new CallNotificationHandler(getApplicationContext()).removeNotification(NotificationDefaultReceiver.CALL_NOTIFICATION_ID);

        C2CallSdk.instance().getProximityHandler().start();
        // Restores the elapsed-time subscription that onPause dropped. It takes effect only if a
        // call is running.
        subscribeToTimerRefresh();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Silences the incoming ringtone once the screen is no longer visible.
        SoundsManager.getInstance().stopRingingIn(this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.d(C2CALL_LOG_TAG, "New intent " + logBundle(intent.getExtras()));
        // setIntent makes later getIntent() calls, such as the one in onResume, see the new
        // extras. reInit clears per-call state before processParameters fills it again.
        setIntent(intent);
        reInit();
        processParameters(intent);
        super.onNewIntent(intent);
    }

    /**
     * Only these three fields are cleared. groupId, farEndC2CallId, currentAvatarUrl and
     * shouldRing keep their values from the previous intent.
     */
    private void reInit()
    {
        isGroupCall = false;
        farEndName = null;
        currentFragment = null;
    }

    /**
     * Chooses the screen mode. With a CallRequest, it shows the ongoing call if the SDK already
     * has one, and otherwise places the call. Without one, ringing comes from the extra or from a
     * RINGING_IN state. For example, an intent without the ringing extra while the state machine
     * reports RINGING_IN still rings. With no request, no ringing and no live call, the hub opens
     * and this screen finishes.
     */
    public void processParameters(Intent intent)
    {
        CallRequest callRequest = (CallRequest) intent.getSerializableExtra(CALL_REQUEST_EXTRA);
        if (callRequest != null)
        {
            SCCoreFacade facade = SCCoreFacade.instance();
            // An already running call takes precedence, and the new request is not placed.
            if (facade.isCallRunning())
                setupForOngoingCall(C2CallStateMachine.getInstance().getInsights().isGroupCall(), null);
            else
                onOutgoingCall(callRequest);
        }
        else
        {
            C2CallStateMachine stateMachine = C2CallStateMachine.getInstance();
            C2CallStateMachine.Insights insights = stateMachine.getInsights();
            CallStatus callStatus = insights.getCallStatus();
            boolean isRinging = intent.getBooleanExtra(CALL_RINGING_EXTRA, false) || callStatus == CallStatus.RINGING_IN;
            boolean isGroupCall = intent.getBooleanExtra(GROUP_CALL_EXTRA, false);
            String groupId = intent.getStringExtra(GROUP_ID_EXTRA);
            if (isRinging)
                onIncomingCall(groupId, isRinging, isGroupCall);
            else if (someCallOnAnyState())
            {
                String displayName = intent.getStringExtra(CALL_DISPLAY_NAME);
                String avatarUrl = intent.getStringExtra(CALL_AVATAR_URL);
                setupForOngoingCall(C2CallStateMachine.getInstance().getInsights().isGroupCall(), displayName);
                applyToScreen(displayName, avatarUrl);
            }
            else
            {
                HubActivity.launchHub(this);
                finish();
            }
        }
    }

    /**
     * The "connecting" title and the in-call buttons appear at once on the calling thread. The
     * actual call attempt happens later in a background job.
     */
    private void onOutgoingCall(final CallRequest request)
    {
        isGroupCall = request.isGroupCall();

        setupForOngoingCall(isGroupCall, getString(R.string.c2c_connecting));

        // After reInit, farEndName is null, so the request's display name is used unless
        // applyToScreen has already stored one.
        if (farEndName == null)
            farEndName = request.getDisplayName();

        // The avatar URL is built from the session token and request.getPurpleId().
        applyToScreen(farEndName , BitmapUtils.urlForUserId(Session.getInstance().getToken(this), request.getPurpleId()));

        // Records the call kind in the state machine, whose getInsights().isGroupCall() is read by
        // later lookups in this class.
        C2CallStateMachine.getInstance().setGroupCall(isGroupCall);

        if (isGroupCall)
            onOutgoingGroupCall(request);
        else
            onOutgoingPrivateCall(request);
    }

    /**
     * In the background, refreshes the friend list and then resolves the group. A known group id
     * is reused and tagged with "zula_group_id" if it lacks that tag. A missing or unknown id
     * creates a new group from the request's members. The call is then attempted.
     */
    private void onOutgoingGroupCall(final CallRequest request)
    {
        JobManager manager = new JobManager();
        manager.submit(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        boolean success = true;
                        SCCoreFacade facade = SCCoreFacade.instance();
                        // Refreshing first lets getFriendGroup see groups created or changed
                        // elsewhere.
                        facade.updateFriendList();
                        String toC2CId = request.getToId();
                        if (StrUtils.allValid(toC2CId))
                        {
                            LogUtils.sens(C2CALL_LOG_TAG, "starting group call, to " + toC2CId);

                            SCFriendGroup friendGroup = facade.getFriendGroup(toC2CId);
                            if (friendGroup == null)
                            {
                                friendGroup = createAndStartAGroup(request);
                                toC2CId = friendGroup != null ? friendGroup.getId() : null;
                            }

                            if (friendGroup != null)
                            {
                                SCFriendGroup.UserData groupIdData = friendGroup.getUserData("zula_group_id");
                                if (groupIdData == null)
                                {
                                    // Writes the tag, pushes the group to the SDK and refreshes
                                    // the list, so later reads of the group see the tag.
                                    friendGroup.setUserData("zula_group_id", request.getPurpleId(), false);
                                    facade.updateFriendGroup(friendGroup);
                                    SCCoreFacade.instance().updateFriendList();
                                }
                            }

                            // In this branch the id is recorded here. When a group is created,
                            // createAndStartAGroup records it.
                            farEndC2CallId = toC2CId;
                        }
                        else
                        {
                            SCFriendGroup friendGroup = createAndStartAGroup(request);
                            toC2CId = friendGroup != null ? friendGroup.getId() : null;
                        }

                        // success becomes false when no group id could be obtained or attemptCall
                        // returns false. The outcome is only logged here.
                        if (toC2CId == null || !C2CallInterface.attemptCall(getApplicationContext(), toC2CId, false, true))
                            success = false;

                        Log.d(C2CALL_LOG_TAG, "call(" + toC2CId + ", false, true); " + (success ? "SUCCEEDS" : "FAILS"));

                        // The elapsed-time display counts from the moment of the attempt.
                        chronograph.reset();
                    }
                });
    }

    /**
     * Resolves the callee id in the background. For email-based requests it maps
     * request.getPurpleId() to an email and then to an SDK friend. If that fails and
     * usePurpleToSafetyNetC2Call is on, it falls back to request.getToId() and adds the email as a
     * friend. Other requests use getToId() directly. Any unresolved id ends in abortCallAndLeave
     * with TemporaryUnavailable.
     */
    private void onOutgoingPrivateCall(final CallRequest request)
    {
        JobManager manager = new JobManager();
        manager.submit(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        SCCoreFacade facade = SCCoreFacade.instance();
                        facade.updateFriendList();
                        String toID = null;

                        if (request.isUserEmail())
                        {
                            Log.d(C2CALL_LOG_TAG, "starting private call");
                            String userEmail = new C2CallUserDataInfo().userEmailForUserId(request.getPurpleId());
                            if  (!StrUtils.allValid(userEmail))
                                SimpleDialogue.show(CallActivity.this, "Error", "can not get email - dev message");

                            SCFriendData friendData = SCCoreFacade.getFriendByEmail(userEmail);
                            if (friendData != null)
                            {
                                toID = friendData.getId();
                                LogUtils.sens(C2CALL_LOG_TAG, "Calling " + toID);
                            }
                            if (!StrUtils.allValid(toID) && Definitions.features.usePurpleToSafetyNetC2Call)
                            {
                                toID = request.getToId(); //  calling by C2ID
                                Log.d(C2CALL_LOG_TAG, "Using Zula server as safety net");
                                if (StrUtils.allValid(toID))
                                {
                                    // Adding the email as a friend and refreshing lets later
                                    // lookups resolve this user by email.
                                    SCCoreFacade.instance().addFriend(userEmail);
                                    SCCoreFacade.instance().updateFriendList();
                                }
                            }

                            if (!StrUtils.allValid(toID))
                            {
                                Log.d(C2CALL_LOG_TAG, "C2Call can not find the user");
                                abortCallAndLeave(SCCallStatus.TemporaryUnavailable);
                                return;
                            }

                            LogUtils.sens(C2CALL_LOG_TAG, "Email " + userEmail + " --> " + toID);
                        }
                        else
                        {
                            toID = request.getToId();
                            LogUtils.sens(C2CALL_LOG_TAG, "Calling " + toID);
                        }

                        if (StrUtils.allValid(toID))
                        {
                            // The spinner stays visible for the duration of attemptCall.
                            turnSpinnerOn(true);
                            farEndC2CallId = toID;
                            boolean result = C2CallInterface.attemptCall(getApplicationContext(), toID, false, false);

                            if (!result)
                            {
                                Log.d(C2CALL_LOG_TAG, String.format("facade.call(%s, false, false) returns false", toID));
                                // On a failed attempt, the screen is set to close with
                                // TemporaryUnavailable and the SDK is told to hang up. The spinner
                                // reset, chronograph reset and analytics event below still run.
                                abortCallAndLeave(SCCallStatus.TemporaryUnavailable);
                                facade.hangup();
                            }

                            turnSpinnerOn(false);
                            chronograph.reset();
                            GoogleAnalytics.GA_TRACK(CallActivity.this, "user_action", "call", "make 1-1 call", 0L);
                        }
                        else
                        {
                            Log.w("C2Call", "User " + request.getToId() + " is no friend :(");
                            abortCallAndLeave(SCCallStatus.TemporaryUnavailable);
                        }
                    }
                }
        );
    }

    /**
     * Callers run on background jobs, so the view change is posted to the UI thread. "off" also
     * sets the bar to GONE and non-indeterminate.
     */
    private void turnSpinnerOn(final boolean on)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ProgressBar spinning = (ProgressBar) findViewById(R.id.busySignal);
                spinning.setVisibility(on ? View.VISIBLE : View.GONE);
                spinning.setIndeterminate(on);
            }
        });
    }

    /**
     * The listener is removed first, so SDK events arriving afterwards cannot redraw the screen.
     * The UI thread then shows the status, drops the buttons and stops sounds, and finish()
     * follows MESSAGE_DELAY ms later.
     */
    public void abortCallAndLeave(final SCCallStatus status)
    {
        SCCoreFacade.instance().removeEventListener(listener);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                setupCallStateIndicator(status);
                removeButtonsFragment();
                stopSounds();
                mainThreadHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        finish();
                    }
                }, MESSAGE_DELAY);
            }
        });
    }

    /**
     * Clearing shouldRing stops onResume from restarting the ringtone. The SoundsManager's return
     * value is passed back to the caller.
     */
    public SoundsManager stopSounds()
    {
        shouldRing = false;
        return SoundsManager.getInstance().stopSounds(this);
    }

    /**
     * Subscribes only while a call runs and no periodic task is active, so repeated calls from
     * onResume and setupForOngoingCall do not stack timers. 0.9f is passed to subscribe as given.
     */
    private void subscribeToTimerRefresh()
    {
        if (SCCoreFacade.instance().isCallRunning() && chronograph != null && !chronograph.periodicCallActive())
            chronograph.subscribe(new ElapsedTimeUpdateListener(), 0.9f, "Call Elapsed Time timer");
    }

    /**
     * The group flag and id are stored in fields before the job starts, because the job reads the
     * fields. The ringing UI is set up right after submit, so it can show before the background
     * lookup delivers the name and avatar.
     */
    public void onIncomingCall(final String groupId, boolean isRinging, final boolean isGroupCall)
    {
        final SCCoreFacade facade = SCCoreFacade.instance();
        this.isGroupCall = isGroupCall;
        this.groupId = groupId;

        JobManager manager = new JobManager();
        manager.submit(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if (CallActivity.this.isGroupCall)
                            {
                                onIncomingGroupCall();
                            }
                            else
                            {
                                onIncomingPrivateCall();
                            }
                        }
                        catch (Exception e)
                        {
                            Log.w(C2CALL_LOG_TAG, "Incoming call: Kicked on exception: " + e.toString());
                            e.printStackTrace();
                        }
                    }

                    public void onIncomingGroupCall()
                    {
                        C2CallStateMachine.Insights insights = C2CallStateMachine.getInstance().getInsights();
                        //  try to get the callee via the data
                        String id = StrUtils.allValid(CallActivity.this.groupId) ? CallActivity.this.groupId : insights.getLastCallee() != null
                                ? insights.getLastCallee() : insights.getLastGroupEvent().getGroupId();

                        // A group that is missing triggers one friend list refresh and a single
                        // retry.
                        SCFriendGroup friendGroup = facade.getFriendGroup(id);
                        if (friendGroup == null)
                        {
                            facade.updateFriendList();
                            friendGroup = facade.getFriendGroup(id);
                        }

                        if (friendGroup != null)
                        {
                            String displayName = friendGroup.getName();
                            SCFriendGroup.UserData userData = friendGroup.getUserData("zula_group_id");
                            // An untagged group gives an empty id to urlForUserId.
                            String groupId = userData != null ? userData.getValue() : "";
                            applyToScreen(displayName, BitmapUtils.urlForUserId(Session.getInstance().getToken(CallActivity.this), groupId));
                        }
                    }

                    // Looks up friend data for the SDK's current interlocutor. The avatar is the
                    // small image, else the large one, else a URL built from the part of the email
                    // before "@". For example, "abc@host" gives user id "abc".
                    public void onIncomingPrivateCall() throws SQLException
                    {
                        String id = facade.getInterlocutor();

                        SCFriendData fd = C2CallInterface.getFriendData(id);
                        Log.d(C2CALL_LOG_TAG, "Incoming call: Friend Query result=" + (fd != null ? fd.toString() : "(null)"));

                        if (fd != null)
                        {
                            String url = StrUtils.firstValidOf(fd.getImageSmall(), fd.getImageLarge());
                            if (!StrUtils.allValid(url))
                            {
                                String email = fd.getEmail();
                                String userId = email.split("@")[0];
                                url = BitmapUtils.urlForUserId(Session.getInstance().getToken(CallActivity.this), userId);
                            }
                            String displayName = fd.getDisplayName();
                            applyToScreen(displayName, url);
                        }
                    }
                }
        );

        // processParameters reaches this method only when ringing, so it always passes true here.
        if (isRinging)
            setupForCallRinging(this.isGroupCall, this.groupId);
    }

    /**
     * Returns null when the request has no member list. Otherwise the member ids start with the
     * user's own profile id, followed by SDK ids of members found by email; members not found are
     * skipped. For example, three members with one unknown give self plus two. The new group is
     * registered with the server via VoiceTransport and tagged with "zula_group_id". It is then
     * pushed to the SDK, and its id becomes farEndC2CallId.
     */
    private SCFriendGroup createAndStartAGroup(CallRequest request)
    {
        SCFriendGroup friendGroup = null;
        if (request.getGroupMembers() != null)
        {
            String name = request.getDisplayName();
            if (!StrUtils.allValid(name))
                name = getString(R.string.unknown_group_call_name);

            SCCoreFacade facade = SCCoreFacade.instance();
            ArrayList<String> ids = new ArrayList<String>();
            ids.add(facade.getProfile().getId());
            for (GroupDetails.Member member : request.getGroupMembers())
            {
                if (StrUtils.allValid(member.userId))
                {
                    SCFriendData friendData = SCCoreFacade.getFriendByEmail(new C2CallUserDataInfo().userEmailForUserId(member.userId));
                    if (friendData != null)
                        ids.add(friendData.getId());
                }
            }

            String groupId = facade.createGroup(name, ids);
            LogUtils.sens(C2CALL_LOG_TAG, "Name: " + groupId + " Members: " + StrUtils.join(", ", ids));
            new VoiceTransport().c2callGroupSetId(Session.getInstance().getToken(this), request.getPurpleId(), groupId);

            friendGroup = new SCFriendGroup();
            friendGroup.setId(groupId);
            friendGroup.setName(name);
            friendGroup.setUserData("zula_group_id", request.getPurpleId(), false);

            SCCoreFacade.instance().updateFriendGroup(friendGroup);
            SCCoreFacade.instance().updateFriendList();

            GoogleAnalytics.GA_TRACK(this, "user_action", "call", "make group call", 0L);

            farEndC2CallId = groupId;
        }

        return friendGroup;
    }

    /**
     * Details are passed on only when the current fragment is an InGroupCallFragment. Any other
     * fragment type is left unchanged.
     */
    private void updateButtonsFragmentWithGroupDetails(final SCGroupCall groupCall)
    {
        if (groupCall != null && currentFragment != null && currentFragment instanceof InGroupCallFragment)
        {
            ((InGroupCallFragment) currentFragment).setCurrentGroupCall(groupCall);
        }
    }

    /**
     * Callable from any thread, because all view work is posted. A blank name leaves the current
     * title and farEndName as they were. The avatar URL is always stored for onPause, even when it
     * is blank, and is loaded at 150x150 with placeholder images only when valid.
     */
    public void applyToScreen(final String displayName, final String avatarUrl)
    {
        final CallActivity activity = this;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (StrUtils.allValid(displayName))
                {
                    farEndName = displayName;
                    TextView view = (TextView) findViewById(R.id.callerIdTitle);
                    view.setText(displayName);
                }
                currentAvatarUrl = avatarUrl;
                if (StrUtils.allValid(avatarUrl))
                {
                    ImageView imageView = (ImageView) findViewById(R.id.callerAvatar);
                    BitmapUtils.offlineReadImageFromUrl(activity, avatarUrl, imageView, 150, 150, R.drawable.no_image_dark, R.drawable.no_image);
                }
            }
        });
    }

    /**
     * Touches views directly, so callers invoke it on the UI thread. It routes the volume keys to
     * the voice call stream, stops ringing and installs the in-call or in-group-call buttons. It
     * then starts the elapsed-time and signal meters.
     */
    private void setupForOngoingCall(boolean isGroupCall, String callPageTitle)
    {
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        //  stop ringing
        stopSounds();

        //  set title
        TextView callPageTitleTextView = (TextView) findViewById(R.id.callPageTitle);
        // A null title falls back to the default in-call or in-group-call text.
        if (callPageTitle != null)
            callPageTitleTextView.setText(callPageTitle);
        else
            callPageTitleTextView.setText(isGroupCall ? getString(R.string.inGroupCall) : getString(R.string.inCall));

        //  setup UI
        Fragment fragment = new CallFragmentFactory().create(isGroupCall ? CallFragmentFactory.Type.IN_GROUP_CALL : CallFragmentFactory.Type.IN_CALL);
        replaceToFragment(fragment);

        subscribeToTimerRefresh();
        signalStrengthMeter.start(this);
        refreshTheMetersSection();
    }

    public void setupForCallRinging(boolean isGroupCall, String group)
    {
        // The volume keys control the ring stream while ringing. setupForOngoingCall switches them
        // to the voice stream.
        setVolumeControlStream(AudioManager.STREAM_RING);

        //  start ringing
        Log.d(C2CALL_LOG_TAG, "Start ringtone");
        SoundsManager.getInstance().signalForRingingCall(this);
        shouldRing = true;

        //  setup UI
        View callMetersContainer = findViewById(R.id.callMetersContainer);
        callMetersContainer.setVisibility(View.GONE);

        //  set title
        TextView callPageTitleTextView = (TextView) findViewById(R.id.callPageTitle);
        callPageTitleTextView.setText(isGroupCall ? getString(R.string.incomingGroupCall) : getString(R.string.incomingCall));

        Fragment fragment = new CallFragmentFactory().create(CallFragmentFactory.Type.INCOMING_CALL);
        // Reuses the factory's arguments if any exist, so the group id and flag are added next to
        // them rather than replacing them.
        Bundle bundle = fragment.getArguments();
        if (bundle == null)
        {
            bundle = new Bundle();
            fragment.setArguments(bundle);
        }
        bundle.putString(GROUP_ID_EXTRA, group);
        // Passes the field rather than the parameter. onIncomingCall sets the field to the same
        // value just before.
        bundle.putBoolean("IsGroupExtra", this.isGroupCall);
        fragment.setArguments(bundle);

        replaceToFragment(fragment);
        // For private calls the group id is usually null, which clears farEndC2CallId.
        farEndC2CallId = group;
    }

    /**
     * Shows the meters only while a call runs. The elapsed time drops the hour field when it is
     * zero: 0h 5m 7s shows "05:07", and 1h 2m 5s shows "1:02:05".
     */
    private void refreshTheMetersSection()
    {
        SCCoreFacade facade = SCCoreFacade.instance();
        boolean isCallRunning = facade.isCallRunning();
        View callMetersContainer = findViewById(R.id.callMetersContainer);
        callMetersContainer.setVisibility(isCallRunning ? View.VISIBLE : View.GONE);

        if (isCallRunning)
        {
            TextView callElapsedTimeTextView = (TextView) findViewById(R.id.callElapsedTime);
            HumanTime humanTime = new HumanTime(chronograph.getTime());
            if (humanTime.getHours() == 0)
            {
                callElapsedTimeTextView.setText(String.format("%02d:%02d", humanTime.getMinutes(), humanTime.getSeconds()));
            }
            else
            {
                callElapsedTimeTextView.setText(String.format("%d:%02d:%02d", humanTime.getHours(), humanTime.getMinutes(), humanTime.getSeconds()));
            }

            WifiAndDataStrength.Strength strength = signalStrengthMeter.getLevel(this);
            View signalLevel = findViewById(R.id.callSignalStrength);

            int lit = getResources().getColor(R.color.call_signal_full_bar);
            int unLit = getResources().getColor(R.color.call_signal_empty_bar);

            // Bar 1 is lit unless the strength is NONE or POOR. Bar 2 is lit only for FAIR or
            // GOOD, and bar 3 only for GOOD. So GOOD lights three bars, FAIR two, and NONE or POOR
            // none.
            signalLevel.findViewById(R.id.bar1).setBackgroundColor(strength != WifiAndDataStrength.Strength.NONE
                    && strength != WifiAndDataStrength.Strength.POOR ? lit : unLit);

            signalLevel.findViewById(R.id.bar2).setBackgroundColor(strength != WifiAndDataStrength.Strength.FAIR
                    && strength != WifiAndDataStrength.Strength.GOOD ? unLit : lit);

            signalLevel.findViewById(R.id.bar3).setBackgroundColor(strength == WifiAndDataStrength.Strength.GOOD ? lit : unLit);
        }
    }

    /**
     * Does nothing when no fragment is tracked, and always clears the reference.
     */
    public void removeButtonsFragment()
    {
        if (currentFragment != null)
        {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(currentFragment);
            transaction.commit();
        }
        currentFragment = null;
    }

    /**
     * Swaps whatever sits in callButtonsContainer. The new fragment is recorded at once, even
     * though commit applies asynchronously.
     */
    public void replaceToFragment(Fragment fragment)
    {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        transaction.replace(R.id.callButtonsContainer, fragment);
        transaction.commit();
        currentFragment = fragment;
    }

    /**
     * Maps each SDK status to a title string, with R.string.error for anything unlisted. Hungup,
     * Decline and TemporaryUnavailable are drawn in red, and every other status in the purple
     * colour; Busy, for example, shows the busy text in purple.
     */
    private void setupCallStateIndicator(SCCallStatus callStatus)
    {
        EnumSet<SCCallStatus> red = EnumSet.of(SCCallStatus.Hungup, SCCallStatus.Decline, SCCallStatus.TemporaryUnavailable);
        //  setup UI
        TextView callPageTitleTextView = (TextView) findViewById(R.id.callPageTitle);

        int desiredText = R.string.error;
        if (callStatus == SCCallStatus.None)
            desiredText = R.string.incomingCall;
        else if (callStatus == SCCallStatus.Ringing)
            desiredText = R.string.ringingBack;
        else if (callStatus == SCCallStatus.Connected)
            desiredText = R.string.inCall;
        else if (callStatus == SCCallStatus.Decline)
            desiredText = R.string.rejected;
        else if (callStatus == SCCallStatus.Busy)
            desiredText = R.string.busy;
        else if (callStatus == SCCallStatus.Hungup)
            desiredText = R.string.hungUp;
        else if (callStatus == SCCallStatus.TemporaryUnavailable)
            desiredText = R.string.temporaryUnavailable;
        else
            desiredText = R.string.error;

        callPageTitleTextView.setText(getString(desiredText));
        int color = red.contains(callStatus) ? Color.RED : getResources().getColor(R.color.c2c_lt_purple);
        callPageTitleTextView.setTextColor(color);
    }

    /**
     * Runs on a JobManager job. It follows the same group lookup as incoming group calls, but
     * takes the id from the event. Any exception is swallowed, and the screen then keeps its
     * current name and avatar.
     */
    public void updateUIDataOnGroupCallEvent(SCGroupCall scGroupCall)
    {
        try
        {
            SCCoreFacade facade = SCCoreFacade.instance();
            String id = scGroupCall.getGroupId();
            SCFriendGroup friendGroup = facade.getFriendGroup(id);
            if (friendGroup == null)
            {
                facade.updateFriendList();
                friendGroup = facade.getFriendGroup(id);
            }

            if (friendGroup != null)
            {
                String displayName = friendGroup.getName();
                SCFriendGroup.UserData userData = friendGroup.getUserData("zula_group_id");
                String groupId = userData != null ? userData.getValue() : "";
                applyToScreen(displayName, BitmapUtils.urlForUserId(Session.getInstance().getToken(CallActivity.this), groupId));
            }

        }
        catch (Exception e)
        {

        }
    }

    /**
     * Every UI change made from these SDK callbacks is posted through runOnUiThread or
     * mainThreadHandler.
     */
    public class EventListener extends SCEventListenerFacade
    {
        public static final String C2_CALL_LISTENER = "C2CallListener";

        @Override
        public void onCallStatusChanged(final String callee, final SCCallStatus status)
        {
            super.onCallStatusChanged(callee, status);

            Log.d(C2_CALL_LISTENER, "State changed. Callee = " + callee + " status = " + status);

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    setupCallStateIndicator(status);
                }
            });


            // Final statuses remove the buttons right away and finish after MESSAGE_DELAY ms, so
            // the status title set above stays readable until then.
            if (status == SCCallStatus.Hungup || status == SCCallStatus.Decline || status == SCCallStatus.TemporaryUnavailable)
            {
                mainThreadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeButtonsFragment();
                    }
                });
                mainThreadHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        finish();
                    }
                }, MESSAGE_DELAY);
            }
            else if (status == SCCallStatus.Connected)
            {
                Log.d(C2CALL_LOG_TAG, "Stop ringtone");

                try
                {
                    //  get ID from the event
                    String id = callee;
                    // The id is resolved from the event's callee, then from the SDK interlocutor,
                    // and for group calls from the state machine's last callee. With no id, the
                    // screen stays in its current mode.
                    if (id == null)
                        id = SCCoreFacade.instance().getInterlocutor();

                    C2CallStateMachine.Insights insights = C2CallStateMachine.getInstance().getInsights();

                    if (id == null)
                    {
                        isGroupCall = isGroupCall || insights.isGroupCall();
                        if (isGroupCall)
                            id = insights.getLastCallee();
                    }

                    if (id != null)
                    {
                        final String finalId = id;
                        // Once isGroupCall is true it stays true. A callee that the SDK knows as a
                        // friend group also switches the screen to group mode.
                        isGroupCall = isGroupCall || SCCoreFacade.instance().isFriendGroup(id);
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                setupForOngoingCall(isGroupCall, null);
                                if (isGroupCall)
                                {
                                    // Group call details are fetched after the group buttons are
                                    // installed, so updateButtonsFragmentWithGroupDetails can find
                                    // an InGroupCallFragment.
                                    SCGroupCall groupCall = SCCoreFacade.instance().getGroupCallInfo(finalId);
                                    if (groupCall != null)
                                        updateButtonsFragmentWithGroupDetails(groupCall);
                                }
                            }
                        });
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        /**
         * This callback and the next three only log the event and defer to the base class.
         */
        @Override
        public void onIncomingCall(String callee, SCCallStatus status, boolean isVideo)
        {
            Log.d(C2_CALL_LISTENER, "Incoming call. Callee = " + callee + " status = " + status + " is video " + isVideo);

            super.onIncomingCall(callee, status, isVideo);
        }

        @Override
        public void onIncomingBoardEvent(SCBoardEventData scBoardEventData, SCEventSource scEventSource)
        {
            Log.d(C2_CALL_LISTENER, "Incoming board event. Board data = " + scBoardEventData + " Event source = " + scEventSource);

            super.onIncomingBoardEvent(scBoardEventData, scEventSource);
        }

        @Override
        public void onGroupCallEvent(final SCGroupCall scGroupCall)
        {
            Log.d(C2_CALL_LISTENER, "Group event. Group call: " + scGroupCall);

            new JobManager().submit(new Runnable()
            {
                @Override
                public void run()
                {
                    updateUIDataOnGroupCallEvent(scGroupCall);
                }
            });

            super.onGroupCallEvent(scGroupCall);
        }

        @Override
        public void onGroupCallStarted(String callee, SCEventSource scEventSource)
        {
            Log.d(C2_CALL_LISTENER, "Group call started. Callee = " + callee + " Event source: " + scEventSource);

            super.onGroupCallStarted(callee, scEventSource);
        }

        /**
         * Hangs up only when the terminated group matches the groupId from the incoming path. A
         * null callee throws inside the try and is swallowed. In every case the screen finishes.
         */
        @Override
        public void onGroupCallTerminated(final String callee, SCEventSource scEventSource)
        {
            Log.d(C2_CALL_LISTENER, "Group call terminated. Callee = " + callee + " Event source: " + scEventSource);

            runOnUiThread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                if (callee.equals(CallActivity.this.groupId))
                                    SCCoreFacade.instance().hangup();
                            }
                            catch (Exception e)
                            {

                            }
                            finish();
                        }
                    }
            );

            super.onGroupCallTerminated(callee, scEventSource);
        }
    }

    /**
     * On each tick it repaints the meters on the UI thread. Once the activity is finishing, it
     * cancels itself and drops the subscription, though that tick still posts one last repaint.
     */
    private class ElapsedTimeUpdateListener extends TimerTask
    {
        @Override
        public void run()
        {
            if (isFinishing())
            {
                cancel();
                chronograph.unsubscribe();
            }
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    refreshTheMetersSection();
                }
            });
        }
    }

    /**
     * Finishes the screen on every broadcast it receives, whatever the extras.
     */
    private class TerminationBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            finish();
        }
    }
}
