package com.belrarex.zula.activities.login;

import android.content.Context;

import com.belrarex.zula.FileSystemUtils;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.boot.old_procedures.OldBootProcedures;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.constants.Login;
import com.belrarex.zula.model.caches.CacheMaintenance;
import com.belrarex.zula.model.data_keeper.DataKeeper;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.fetcher_methods.FetchSessionToken;
import com.belrarex.zula.model.server_interface.transport.LoginTransport;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.model.server_interface.transport.UserTransport;
import com.belrarex.zula.model.server_interface.types.SessionReply;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.utils.type_utils.StrUtils;
import com.belrarex.zula.voice.c2call_wrapper.C2CallInterface;

import java.lang.ref.WeakReference;

/**
 * Holds the login state kept in preferences and runs the server sequences for sign-up, login,
 * migration and password reset. Under "lastLoggedAs", -1 means unset, 0 and 1 are the Facebook and
 * Google choices, and 2 is a Zula-account login.
 */
public class DataModel {
    private final Context context;

    public DataModel(Context context) {
        this.context = context;
    }

    /**
     * True for a Facebook (0) or Google (1) login. An unset value (-1) or a Zula-account login (2)
     * gives false.
     */
    public boolean isLoggedInAsFacebookOrGoogle() {
        int loggedInAs = Preferences.getIntPref(context, "lastLoggedAs", Login.N_A);
        return loggedInAs==Login.LOGGED_IN_USING_GOOGLE || loggedInAs==Login.LOGGED_IN_USING_FACEBOOK;
    }

    public boolean isAlreadyMigratedToPurple() {
        return Preferences.getIntPref(context, "lastLoggedAs", Login.N_A)==Login.LOGGED_IN_USING_ZULA;
    }

    public boolean hasValidSession() {
        return StrUtils.isValid(Session.getInstance().getToken(context));
    }

    /**
     * The old boot path is offered only when the feature flag is on and the user is not signed in
     * through Facebook or Google.
     */
    public boolean allowOldBoot() {
        return Definitions.features.showOldBootButton && !isLoggedInAsFacebookOrGoogle();
    }

    public DataModel storeMail(String mail) {
        Preferences.setStringPref(context, "savedEmail", mail);
        return this;
    }

    /**
     * The user name is stored under "savedName", not "savedEmail".
     */
    public DataModel storeUserName(String userName) {
        Preferences.setStringPref(context, "savedName", userName);
        return this;
    }

    /**
     * Each sequence reports exactly one of these values per run, through OnDone.
     */
    enum What {
        REGISTER,
        REGISTER_TRANSPORT_FAILS,
        USERNAME_TAKEN,
        USERNAME_TAKEN_TRANSPORT_FAILS,
        LOGIN,
        LOGIN_TRANSPORT_FAILS,
        LOGIN_FAILS,
        MIGRATED,
        MIGRATION_ERROR,
        PASSWORD_REQUEST_SENT,
        PASSWORD_REQUEST_FAILS,
    };

    /** Contains the definition of the callback method you should implement-override
     *  for intercepting the end of the sequences started by this model
     */
    interface OnDone {
        /**
         * Runs inside the submitted job, not posted to the UI thread. Switch threads before
         * touching views.
         */
        void onDone(What what, TransportResult result);
    }
    
    /** Registers a new account into Zula server, and then almost immediately gets a
     *  session from the server. 
     * @param realName The first name of the user that will be joining Zula
     * @param email The primary email that will be used for communicating with Zula.
     * @param password The password for the account being registered.
     * @param onDone a reference to an OnDone object that contains the callback method to call once done.
     */
    public void registrationSequence( final String realName
                                    , final String email
                                    , final String password
                                    , final OnDone onDone) {
        // The listener is held weakly, so the caller must keep its own strong reference. If the
        // listener is collected before the job ends, the result is dropped silently.
        final WeakReference<OnDone> onDoneRef = new WeakReference<OnDone>(onDone);

        final Context context = this.context;
        (new JobManager()).submit(new Runnable() {
            @Override
            public void run() {
                // Clears earlier Facebook/Google traces first, so a failed run leaves lastLoggedAs
                // and userToken empty, not stale.
                cleanupLoginTraces();
                TransportResult result = (new LoginTransport()).usernameTaken(email);
                if(!result.isSuccess()) {
                    callOnDone(onDoneRef, What.USERNAME_TAKEN_TRANSPORT_FAILS, result);
                } else {
                    // An email already in use stops the sequence before any sign-up request is
                    // sent.
                    if(JsonParser.getBoolean(result.getJsonObject(), "name_in_use")) {
                        callOnDone(onDoneRef, What.USERNAME_TAKEN, result);
                    } else {
                        result = (new LoginTransport()).userSignup(  email
                                                                   , password
                                                                   , realName
                                                                   , "@:" + email
                                                                   , null);
                        if (!result.isSuccess()) {
                            callOnDone(onDoneRef, What.REGISTER_TRANSPORT_FAILS, result);
                        } else  {
                            String purpleToken = JsonParser.getString(result.getJsonObject(), "token");
                            if(!StrUtils.isValid(purpleToken)) {
                                callOnDone(onDoneRef, What.LOGIN_FAILS, result);
                            } else {
                                // The token is stored before the session fetch, so it survives a
                                // failed fetch. It is removed only after a successful association,
                                // or by logout.
                                Preferences.setStringPref(context, "SavedPurpleToken", purpleToken);

                                // The first argument, 2, is the same code later written to
                                // "lastLoggedAs".
                                result = awaitSession(Login.LOGGED_IN_USING_ZULA, purpleToken);
                                if(!result.isSuccess()) {
                                    callOnDone(onDoneRef, What.LOGIN_FAILS, result);
                                } else {
                                    // lastLoggedAs and userToken are written only after a session
                                    // exists, so a half-finished registration never looks logged
                                    // in.
                                    Preferences.setIntPref(context, "lastLoggedAs", Login.LOGGED_IN_USING_ZULA);
                                    Preferences.setStringPref(context, "userToken", purpleToken);
                                    callOnDone(onDoneRef, What.REGISTER, result);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    public void loginSequence( final String email
                             , final String password
                             , final OnDone onDone) {
        final WeakReference<OnDone> onDoneRef = new WeakReference<OnDone>(onDone);

        final Context context = this.context;
        (new JobManager()).submit(new Runnable() {
            @Override
            public void run() {
                // Same order as registration: clear traces, authenticate, store the token, fetch
                // the session, then mark as logged in.
                cleanupLoginTraces();
                TransportResult result = new LoginTransport().userAuthenticate(email, password);
                if(!result.isSuccess()) {
                    callOnDone(onDoneRef, What.LOGIN_TRANSPORT_FAILS, result);
                } else {
                    String purpleToken = JsonParser.getString(result.getJsonObject(), "token");
                    if(!StrUtils.isValid(purpleToken)) {
                        callOnDone(onDoneRef, What.LOGIN_FAILS, result);
                    } else {
                        Preferences.setStringPref(context, "SavedPurpleToken", purpleToken);

                        result = awaitSession(Login.LOGGED_IN_USING_ZULA, purpleToken);
                        if(!result.isSuccess()) {
                            callOnDone(onDoneRef, What.LOGIN_FAILS, result);
                        } else {
                            Preferences.setIntPref(context, "lastLoggedAs", Login.LOGGED_IN_USING_ZULA);
                            Preferences.setStringPref(context, "userToken", purpleToken);
                            callOnDone(onDoneRef, What.LOGIN, result);
                        }
                    }
                }
            }
        });
    }

    /**
     * Does not call cleanupLoginTraces. The association below needs the Facebook/Google session
     * that is already held.
     */
    public void migrationSequence( final String email
            , final String password
            , final OnDone onDone) {
        final WeakReference<OnDone> onDoneRef = new WeakReference<OnDone>(onDone);

        (new JobManager()).submit(new Runnable() {
            @Override
            public void run() {
                // A failed session fetch ends the sequence with MIGRATION_ERROR, without
                // attempting the account change.
                TransportResult result = awaitSession();
                if (!result.isSuccess()) {
                    callOnDone(onDoneRef, What.MIGRATION_ERROR, result);
                } else {
                    result = migrateToZulaAccount(null, email, password);
                    callOnDone(onDoneRef,
                               result.isSuccess() ? What.MIGRATED
                                                  : What.MIGRATION_ERROR, result);
                }
            }
        });

    }

    /** This is called when to build a session that is backed by a Zula account
     */
    private TransportResult awaitSession(int serviceId, String purpleToken) {
        // Returns only once the fetch result is available. It is called only from inside the
        // worker jobs.
        return DataKeeper.getInstance().await(  context
                                              , "SessionToken"
                                              , new FetchSessionToken(context, serviceId, purpleToken)
                                              , null
                                              , true);
    }

    /** This is called when the user with a gmail or facebook session becomes a member, and wants to convert
     *  the user to one that is backed by a Zula account, that can be logged into from other devices as well.
     */
    private TransportResult awaitSession() {
        return DataKeeper.getInstance().await( context
                                              , "SessionToken"
                                              , new FetchSessionToken(context)
                                              , null
                                              , true);
    }

    /**
     * A null or invalid purpleToken leaves "userToken" untouched. Success still sets lastLoggedAs
     * to 2 and drops SavedPurpleToken.
     */
    public TransportResult migrateToZulaAccount( final String purpleToken
                                               , final String email
                                               , final String password) {
        return associationAttempt(purpleToken, email, password);
    }


    /** This is the attempt to migrate a user from being a google or facebook driven user to a 'personal'
     *  Zula account user.
     */
    private TransportResult associationAttempt( final String purpleToken
                                              , final String email
                                              , final String password) {
        TransportResult result;
        String sessionToken = Session.getInstance().getToken(context);
        // With no valid session token, a failed result is built locally and no request is made.
        if(!StrUtils.isValid(sessionToken)) {
            result = new TransportResult(null, new Exception("No way to connect to server"));
        } else {
            result = (new UserTransport()).userChange( sessionToken
                                                     , email
                                                     , password);
        }

        // Preferences change only on success, so a failed association keeps the Facebook/Google
        // login as it was.
        if(result.isSuccess()) {
            if(StrUtils.isValid(purpleToken))
                Preferences.setStringPref(context, "userToken", purpleToken);
            Preferences.setIntPref(this.context, "lastLoggedAs", Login.LOGGED_IN_USING_ZULA);
            Preferences.cleanup(this.context, "SavedPurpleToken");
        }
        return result;
    }


    private void callOnDone(final WeakReference<OnDone> onDoneRef
                           , final What          what
                           , final TransportResult result) {

        // A null reference or a collected listener means the outcome is not delivered at all.
        if(onDoneRef != null) {
            OnDone onDone = onDoneRef.get();
            if (onDone != null) {
                onDone.onDone(what, result);
            }
        }
    }

    /**
     * Sends no login state. The outcome depends only on whether the request succeeds.
     */
    public void forgotPassword(final String email, final OnDone onDone) {
        final WeakReference<OnDone> onDoneRef = new WeakReference<OnDone>(onDone);
        (new JobManager()).submit(new Runnable() {
            @Override
            public void run() {
                final TransportResult result = (new UserTransport()).forgotPassword(email);
                callOnDone(onDoneRef, result.isSuccess() ? What.PASSWORD_REQUEST_SENT
                                                         : What.PASSWORD_REQUEST_FAILS,
                                      result);
            }
        });
    }

    /** Start the network request that will obtain a session key for this user
     */
    public void requestSessionToken(final boolean forceRefresh) {
        // Ensure we have a session token
        DataKeeper.getInstance().postRefresh( context
                                            , "SessionToken"
                                            , new FetchSessionToken(context)
                                            , null
                                            , forceRefresh);
    }

    /**
     * Posts the refresh without waiting. The listener, if given, is told when the refresh ends.
     * Passing false for forceRefresh lets an existing token be reused.
     */
    public void requestSessionToken(final DataKeeper.OnRefreshDoneListener onRefreshDone, final boolean forceRefresh) {
        // Ensure we have a session token
        DataKeeper.getInstance().postRefresh( context
                                            , "SessionToken"
                                            , new FetchSessionToken(context)
                                            , onRefreshDone
                                            , forceRefresh);
    }


    private String obtainUserMailFromSessionRecords(final SessionReply sessionRecord) {
        return sessionRecord.getUserEmail();
    }
    
    /** Attempt to see if the user has already logged into Zula, and if so returns the email/user string.
     *  If it discovers the user has not logged in, it returns null.
     */
    public String getUserIdIfUserAlreadyHasOne() {
        SessionReply sessionRecord = Session.getInstance().getSessionRecord();
        // Both a password and a valid email are required. A Facebook/Google-only session has no
        // password, so it yields null.
        boolean alreadyHasOne = sessionRecord.hasPassword() && StrUtils.isValid(sessionRecord.getUserEmail());
        return alreadyHasOne ? obtainUserMailFromSessionRecords(sessionRecord) : null;
    }

    /** This method will come in handy in the case where the user logs in twice with two different options 
     *  and we do not want to inherit one into the other. Cleans up the stored login preferences.
     */
    public void cleanupLoginTraces() {
        // Only these keys are removed. savedEmail, savedName and SavedPurpleToken survive a change
        // of login method.
        Preferences.cleanup  ( context
                             , "lastLoggedAs", "facebookId", "facebookName"
                             , "userToken", "userId", "userName", "userEmail", "userPic");
    }
    
    /**
     * Removes the calling service, the session, every preference, the GCM preferences, the cache
     * and local files. Nothing of the user remains afterwards.
     */
    public void logout() {
        Context appContext = this.context.getApplicationContext();

        // Shutdown the calling mechanism if needed...
        C2CallInterface.shutdown(this.context);

        // Make sure the session is no longer valid
        Session.getInstance().cleanup(appContext);

        // Obliterate all preferences
        Preferences.cleanup(appContext, Preferences.CLEAN_ALL);

        // Wipe the GCM preferences
        OldBootProcedures.wipeGCMPreferences(this.context);

        // Wipe the cache completely
        new CacheMaintenance().obliterateTheCacheCompletely(appContext);

        // Cleanup all recordings, intermediate file, etc, from all possible backing-storages
        // available to us on the device
        FileSystemUtils.cleanAllFiles(context);
    }
}
