/*
 * Wraps the voice SDK facade for the app. It logs the user in and starts the services, places
 * calls with retries, and keeps the SDK's friend groups in step with the app's own group
 * membership. tryToLogin guards login with a LoginStatus held on the single instance. It starts
 * the state machine and the call subscription only on the first attempt, then starts the services
 * and hands off to login. login runs a C2CallLogin on the "VoiceBoot" looper thread, whose
 * C2CallListener callback sets the status. shutdown resets the status to FAILURE so that a later
 * tryToLogin can run again. The group helpers read an SDK group, change its member set, and push
 * it with updateFriendGroup followed by updateFriendList.
 */
package com.belrarex.zula.voice.c2call_wrapper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.actai.logger.SipLogger;
import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.pub.common.SCFriendGroup;
import com.belmevia.sdk.pub.common.SCProfile;
import com.belmevia.sdk.pub.db.data.SCFriendData;
import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.DataKeeper;
import com.belrarex.zula.model.data_keeper.DataKeeperTags;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.model.server_interface.types.GroupDetails;
import com.belrarex.zula.model.server_interface.types.SessionReply;
import com.belrarex.zula.utils.threading.LooperThread;
import com.belrarex.zula.utils.threading.LooperThreadRegister;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.utils.ui_utils.SimpleDialogue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class C2CallInterface {
    /**
     * Metadata key under which synchroniseMissingMembers stores the app group id when it creates a
     * missing SDK group.
     */
    public static final String ZULA_GROUP_ID_METADATA_KEY = "zula_group_id";
    public static final String C_2_C_GROUP_SYNC_TAG = "C2CGroupSyncTag";

    /**
     * Created eagerly, so the static shutdown can reset the login status on it without any setup.
     */
    private static C2CallInterface instance = new C2CallInterface();
    public static C2CallInterface getInstance() {
        return instance;
    }

    /**
     * Starts the services if the facade is not connected, then calls facade.call and retries every
     * 200 ms until a call succeeds or 5000 ms have passed since the first attempt. For example, a
     * call that keeps failing gets at most about 25 further attempts before false is returned. The
     * calling thread is blocked for that whole time.
     */
    public static boolean attemptCall(Context context,
                                      String c2CallId,
                                      boolean isVideo,
                                      boolean isGroup) {
        SCCoreFacade facade = SCCoreFacade.instance();

        boolean connectedToService = facade.isConnectedToService();
        if (!connectedToService) { // try to connect again...
            facade.startServices(context);
        }

        boolean success = facade.call(c2CallId, isVideo, isGroup);
        long timeAtCallSetup = System.currentTimeMillis();

        // keep retrying the call until it goes through or the timeout passes
        int timeoutForCallSetup = 5000;
        while (!success && System.currentTimeMillis() - timeAtCallSetup < timeoutForCallSetup) {
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                // we do nothing, but the loop would continue
            }
            success = facade.call(c2CallId, isVideo, isGroup);
        }
        return success;
    }

    /**
     * Instance methods use this cached facade, while the static methods fetch
     * SCCoreFacade.instance() on each call.
     */
    private SCCoreFacade facade = SCCoreFacade.instance();

    public void subscribeForCall(Context context) {
        new CallListenerRegister().init(context);
    }

    /**
     * Both logging switches are turned on before the services start. The application context is
     * passed rather than the caller's context.
     */
    public void startServices(Context context) {
        Ln.enableLogging(true);
        SipLogger.enableDebug(true);
        facade.startServices(context.getApplicationContext());
        SCCoreFacade.enableStartStopServices(true);
    }

    /**
     * The status is set to FAILURE at once on the caller's thread, so the next tryToLogin is not
     * turned away. The facade logout runs on its own thread, the caller does not wait for it, and
     * its result is only logged. The field is volatile, so this unsynchronised write is still seen
     * by tryToLogin.
     */
    public static void shutdown(Context context) {
        // The next login's boot logs its own user in; the incoming side stays registered.
        instance.loginStatus = LoginStatus.FAILURE;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                SCCoreFacade facade =  SCCoreFacade.instance();
                boolean success = facade.logout();
                Log.d("C2CallInterfaceTag", "Logout: " + success);
            }
        });
        thread.setName("ShutDownThread");
        thread.start();
    }

    /**
     * Set by login and reused by logout, so login must have run before logout is called.
     */
    private LooperThread looperThread;

    /**
     * Each call builds a new C2CallLogin, so no password or latch carries over from an earlier
     * attempt. The "VoiceBoot" thread is fetched from the register, or created if it is absent.
     */
    public void login(Context context, SessionReply sessionRecord, C2CallListener onDoneListener) {
        looperThread = LooperThreadRegister.getInstance().createOrGet("VoiceBoot");
        new C2CallLogin(facade, looperThread).loginSequence(context, sessionRecord, onDoneListener);
    }

    /**
     * The facade logout is posted to the looper thread rather than run on the caller, and the
     * thread is then shut down.
     */
    public void logout() {
        new C2CallLogin(facade, looperThread).logout();
        looperThread.shutdown();
    }

    /**
     * Adds the current profile id to the group's members and pushes the group only when the id was
     * missing, so repeated calls change nothing. An invalid id returns at once, and any exception,
     * such as from a missing group or profile, is swallowed. Returns this for chaining.
     */
    public C2CallInterface joinC2CGroup(String c2CallGroupId) {
        if (!StrUtils.allValid(c2CallGroupId)) {
            return this;
        }

        try {
            SCFriendGroup group = facade.getFriendGroup(c2CallGroupId);
            String profileId = facade.getProfile().getId();
            Set<String> groupMembers = group.getMembers();
            if (!groupMembers.contains(profileId)) {
                groupMembers.add(profileId);
                group.setMembers(groupMembers);
                facade.updateFriendGroup(group);
                facade.updateFriendList();
            }
        } catch (Exception e) {
            // we don't care
        }

        return this;
    }

    /**
     * Maps the app user id to its SDK email and collects every MemberId with that email before
     * removing them. Collecting first avoids changing the set while it is being iterated. The
     * group is pushed only if removeAll actually removed something.
     */
    public C2CallInterface leaveC2CGroup(String c2CallGroupId, String userId) {
        if (!StrUtils.allValid(c2CallGroupId, userId)) {
            return this;
        }

        try {
            SCFriendGroup group = facade.getFriendGroup(c2CallGroupId);

            Set<SCFriendGroup.MemberId> membersIds = group.getMemberIds();
            String uniqueEmail = new C2CallUserDataInfo().userEmailForUserId(userId);

            ArrayList<SCFriendGroup.MemberId> membersToDelete = new ArrayList<>(membersIds.size());

            for (SCFriendGroup.MemberId id : membersIds) {
                if (id.email.equals(uniqueEmail)) {
                    membersToDelete.add(id);
                }
            }

            if (membersIds.removeAll(membersToDelete)) {
                group.setMemberIds(membersIds);
                facade.updateFriendGroup(group);
                facade.updateFriendList();
            }
        } catch (Exception e) {
            // we don't care...
        }

        return this;
    }


    /**
     * Being static synchronized, this locks on the class, so two syncs never interleave; that is a
     * different lock from tryToLogin's instance lock. A missing group is first created with its
     * display name and app group id metadata. When the cached group details load successfully, the
     * whole member set is replaced.
     */
    public synchronized static void synchroniseMissingMembers(String c2cGroupId,
                                                 String groupDisplayName,
                                                 String zulaGroupId
    ) {

        SCFriendGroup friendGroup = SCCoreFacade.instance().getFriendGroup(c2cGroupId);

        if (friendGroup == null) {
            friendGroup = new SCFriendGroup();
            friendGroup.setId(c2cGroupId);
            friendGroup.setName(groupDisplayName);
            friendGroup.setUserData(ZULA_GROUP_ID_METADATA_KEY, zulaGroupId, true);
            // Pushes the new group and refreshes the friend list before anything is read from it.
            SCCoreFacade.instance().updateFriendGroup(friendGroup);
            SCCoreFacade.instance().updateFriendList();
        }

        Log.d(C_2_C_GROUP_SYNC_TAG, "Before Sync: Group \"" + groupDisplayName + "\" #" + c2cGroupId + " had: " +
                StrUtils.join(",", friendGroup.getMembers()));

        // check if group details are already there
        TransportResult transportResult = new TransportResult(
                DataKeeper.getInstance().load(DataKeeperTags.getGroupDetailsRefreshTag(zulaGroupId))
        );

        // The details come from DataKeeper under the group's refresh tag. When that load is not a
        // success, the members are left untouched; the group is only created if it was missing.
        if (transportResult.isSuccess()) {
            GroupDetails groupDetails = new GroupDetails().fromJson(transportResult.getJsonObject());
            C2CallUserDataInfo info = new C2CallUserDataInfo();
            SCFriendData friendData;

            String msg;
            HashSet<String> c2cUserIds = new HashSet<>();

            for (GroupDetails.Member member : groupDetails.getMemberList()) {
                String email = info.userEmailForUserId(member.userId);
                msg = "";
                // A null result means the member has no SDK friend entry, so that member is logged
                // and left out of the set.
                friendData = SCCoreFacade.getFriendByEmail(email);
                if (friendData != null) {
                    c2cUserIds.add(friendData.getId());
                    msg = "adding user id " + friendData.getId() + " named " + friendData.getDisplayName();
                    msg += " succeeds";
                } else {
                    msg += email + " alas - none";
                }
                Log.d(C_2_C_GROUP_SYNC_TAG, msg);
            }

            // then add me:
            try {
                // Adding the own profile id keeps the current user in the group. If getProfile
                // throws, this step is skipped.
                SCProfile profile = SCCoreFacade.instance().getProfile();
                c2cUserIds.add(profile.getId());
            } catch (Exception e) {
                // we don't care at this point in code
            }

            Log.d(C_2_C_GROUP_SYNC_TAG, "emails in group : " + StrUtils.join(",", c2cUserIds));

            // This replaces rather than merges the members. For example, if the details list A and
            // B and only A resolves, the group ends up as {A's id, own id}, and any earlier
            // SDK-only member is dropped.
            friendGroup.setMembers(c2cUserIds);
            boolean success = SCCoreFacade.instance().updateFriendGroup(friendGroup);
            Log.d(C_2_C_GROUP_SYNC_TAG, "update success " + success);
            SCCoreFacade.instance().updateFriendList();
        }
    }


    /**
     * Login progress for tryToLogin. FAILURE, also set by a logout, allows another attempt.
     */
    private enum LoginStatus {
        NOT_STARTED,
        LOGGING_IN,
        SUCCESS,
        FAILURE,
    }

    /**
     * Written from the login callback on the looper thread and from shutdown without the lock,
     * hence volatile.
     */
    private volatile LoginStatus loginStatus = LoginStatus.NOT_STARTED;

    /**
     * synchronized so that two callers cannot both pass the status check. A missing or invalid
     * session record returns early and leaves the status unchanged.
     */
    public synchronized void tryToLogin(final Context context) {
        Log.d("VoiceBoot", "Login Status = " + loginStatus.name());
        if (loginStatus == LoginStatus.LOGGING_IN || loginStatus == LoginStatus.SUCCESS) {
            return;
        }

        SessionReply record = Session.getInstance().getSessionRecord();

        if (record == null || !record.isValid()) {
            return;
        }

        Log.d("VoiceBoot", "Logging in to C2C");
        // The incoming side (listener, incoming-call handler, notifier) is registered once.
        if (loginStatus == LoginStatus.NOT_STARTED) {
            C2CallStateMachine.getInstance().start();
            subscribeForCall(context.getApplicationContext());
        }
        startServices(context);
        // Set before login posts its work, so any tryToLogin made while the login runs returns
        // early.
        loginStatus = LoginStatus.LOGGING_IN;

        login(context, record, new C2CallListener() {
            @Override
            public void success() {
                loginStatus = LoginStatus.SUCCESS;
            }

            @Override
            public void failure(FailReason failReason) {
                loginStatus = LoginStatus.FAILURE;
                // failure is called from the looper thread, so the debug dialog is posted to the
                // main looper instead of being shown directly.
                if (Definitions.wildWestDebugVersion) {
                    new Handler(Looper.getMainLooper())
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    SimpleDialogue.show(context, "ERROR", "CAN NOT START C2C");
                                }
                            });
                }
            }
        });
    }


    /**
     * A null id returns null. Otherwise the local DAO is tried first; if that query throws
     * SQLException or finds no row, the user info is fetched from the facade, and the user is
     * added as a friend and the friend list refreshed. The result can still be null if getUserInfo
     * returns null.
     */
    public static SCFriendData getFriendData(String memberId) {
        SCFriendData rv = null;

        if (memberId == null) {
            return null;
        }

        try {
            rv = SCFriendData.dao().queryForId(memberId);
        } catch (SQLException e) {
            // do nothing, if it can't query from the db it will query from the server
        }

        if (rv == null) {
            rv = SCCoreFacade.instance().getUserInfo(memberId);
            SCCoreFacade.instance().addFriend(memberId);
            SCCoreFacade.instance().updateFriendList();
        }

        return rv;
    }
}
