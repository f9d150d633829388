/*
 * Runs one login of an app session to the voice service. A job thread fetches the service password
 * from the app server while the looper thread waits for the service connection. The looper thread
 * then checks for the user or registers them, logs in, reports the service user id to the server,
 * and sets the profile photo and names. A CountDownLatch joins the two threads: getPassword blocks
 * until the password job, or an early release, has settled password. The outcome goes to the
 * C2CallListener, after which the looper thread is shut down.
 */
package com.belrarex.zula.voice.c2call_wrapper;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.belmevia.sdk.pub.common.SCProfile;
import com.belmevia.sdk.pub.common.SCRegistrationData;
import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.model.server_interface.transport.VoiceTransport;
import com.belrarex.zula.model.server_interface.types.SessionReply;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.logging.LogUtils;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.utils.threading.LooperThread;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.util.concurrent.CountDownLatch;

class C2CallLogin {
    public static final String C2C_TAG = "C2CallLogin";
    private SCCoreFacade facade;
    private LooperThread looperThread;
    private C2CallUserDataInfo c2CallUserDataInfo = new C2CallUserDataInfo();
    /**
     * An empty password means none is available, and both login and registerNewUser then return
     * false without calling the facade.
     */
    private String password = "";
    /**
     * Released once: immediately when a password is already held or the session token is invalid,
     * otherwise by the password job.
     */
    private CountDownLatch passwordCountdownLatch = new CountDownLatch(1);

    public C2CallLogin(SCCoreFacade facade, LooperThread looperThread) {
        this.facade = facade;
        this.looperThread = looperThread;
    }

    /**
     * On a new instance password is empty, so the server request is started first and runs
     * alongside the connection wait posted below.
     */
    public void loginSequence(
            final Context context,
            final SessionReply sessionRecord,
            final C2CallListener listener
    ) {

        if (StrUtils.allValid(password)) {
            passwordCountdownLatch.countDown();
        } else {
            requestPasswordFromTheServer(sessionRecord.getSessionToken());
        }

        looperThread.post(new Runnable() {
            @Override
            public void run() {
                boolean pingPongSuccess = false;
                // Makes up to three rounds, each waiting up to 5000 ms. A failed round stops the
                // services, sleeps 500 ms and starts them again, so a service that never connects
                // takes roughly 3 × 5500 ms = 16.5 s. The restart also happens after the third
                // failure.
                for (int i = 0; i < 3; ++i) {
                    if (waitForConnection()) {
                        // success
                        pingPongSuccess = true;
                        break;
                    } else {
                        // restart the service
                        facade.stopServices(context);
                        try {
                            Thread.sleep(500);
                        } catch (Exception e){
                            // listen here and try again
                        }
                        facade.startServices(context);
                    }
                }

                // The && short-circuit means the existence check runs only after a successful
                // connection.
                boolean userExists = pingPongSuccess && facade.checkExistingUser(
                        c2CallUserDataInfo.userEmailForUserId(sessionRecord.getUserId())
                );

                boolean success = pingPongSuccess;
                // Registration runs only for a connected service and an unknown user. Both it and
                // login block on the password latch.
                if (success && !userExists) {
                    success = registerNewUser(sessionRecord);
                }

                if (success) {
                    success = login(sessionRecord);
                }
                Log.d(C2CallLogin.C2C_TAG, "login: " + success);

                // getProfile is read even after a failed login, but the profile is updated only on
                // success with a non-null profile.
                SCProfile profile = facade.getProfile();
                if (success && profile != null) {
                    LogUtils.sens(C2CallLogin.C2C_TAG, "User ID = " + profile.getId());
                    // Sends the service profile id to the app server under the session token. The
                    // result is only logged, so a failed report does not fail the login.
                    TransportResult result = new VoiceTransport().c2callUserSetId(
                            sessionRecord.getSessionToken(), profile.getId());
                    LogUtils.sens(C2CallLogin.C2C_TAG, "reporting ID to server: " + result.toString());
                    // set user photo and name
                    profile.setLargeImage(sessionRecord.getPhotoUrl());
                    profile.setSmalImage(sessionRecord.getPhotoUrl());
                    Pair<String, String> firstAndLastNames = getUserFirstAndLastName(sessionRecord);
                    profile.setFirstName(firstAndLastNames.first);
                    profile.setLastName(firstAndLastNames.second);
                    facade.updateProfile(profile);
                }

                // A null listener is allowed, and the outcome is then only logged.
                if (listener != null) {
                    if (success) {
                        listener.success();
                    } else {
                        listener.failure(C2CallListener.FailReason.GENERIC);
                    }
                }

                // The friend list is refreshed whatever the outcome, after the listener has been
                // told.
                facade.updateFriendList();

                // release the thread
                looperThread.shutdown();
            }
        });
    }

    /**
     * Polls every 100 ms for up to 5000 ms, and an interrupt stops the wait early. The connection
     * is checked again at return, so one made just at the timeout still counts.
     */
    public boolean waitForConnection() {
        long pingPongStartTime = System.currentTimeMillis();
        long pingPongTimeout = 5000;// maximum waiting time

        // ping-pong with the C2Call service
        while (!facade.isConnectedToService()) {
            if (System.currentTimeMillis() - pingPongStartTime >= pingPongTimeout) {
                break;
            }

            try {
                Thread.sleep(100);
                Log.d("C2Call init", "Waiting for c2Call to connect to service");
            } catch (InterruptedException e) {
                break;
            }
        }
        return facade.isConnectedToService();
    }

    /**
     * An invalid token releases the latch at once with the password left empty, so the login fails
     * fast instead of blocking. The job also counts the latch down on both server outcomes.
     */
    public void requestPasswordFromTheServer(final String sessionToken) {
        if (!StrUtils.allValid(sessionToken)) {
            passwordCountdownLatch.countDown();
            return;
        }

        new JobManager().submit(
                new Runnable() {
                    @Override
                    public void run() {
                        TransportResult transportResult = new VoiceTransport().requestPassword(sessionToken);
                        if (transportResult.isSuccess()) {
                            password = JsonParser.getString(transportResult.getJsonObject(), "password");
                        } else {
                            // leave the password empty so that waiting callers are released
                            password = "";
                        }
                        passwordCountdownLatch.countDown();
                    }
                }
        );
    }

    /**
     * The email is derived from the app user id. Only return code 0 counts as success.
     */
    private boolean login(SessionReply sessionRecord) {
        String email = c2CallUserDataInfo.userEmailForUserId(sessionRecord.getUserId());
        String password = getPassword();
        if (!StrUtils.allValid(password)) {
            return false;
        }

        int retcode = facade.login(email, password, true);
        Log.d("C2CallLogin", "login retcode = " + retcode);
        return retcode == 0;
    }

    /**
     * Registers with the derived email, the fetched password and the split name. Only return code
     * 0 counts as success.
     */
    private boolean registerNewUser(SessionReply sessionRecord) {
        String password = getPassword();
        if (!StrUtils.allValid(password)) {
            return false;
        }

        SCRegistrationData registrationData = new SCRegistrationData();

        String userId = sessionRecord.getUserId();
        registrationData.setEmail(c2CallUserDataInfo.userEmailForUserId(userId));
        registrationData.setPassword(password);
        // add first and last name to the new c2call user
        Pair<String, String> firstAndLastName = getUserFirstAndLastName(sessionRecord);

        registrationData.setFirstName(firstAndLastName.first);
        registrationData.setLastName(firstAndLastName.second);

        int retcode = facade.registerNewUser(registrationData);
        Log.d("C2CallLogin", "retcode = " + retcode);
        return retcode == 0;
    }

    /**
     * Splits at the first run of whitespace into at most two parts. "Ana Maria Lopez" gives
     * ("Ana", "Maria Lopez"), "Ana" gives ("Ana", ""), and " Ana" gives ("", "Ana") because of the
     * leading match.
     */
    private Pair<String, String> getUserFirstAndLastName(SessionReply sessionRecord) {
        String[] firstAndLastName = sessionRecord.getName().split("\\s+", 2);
        String firstName = firstAndLastName[0];
        String surname = "";
        if (firstAndLastName.length > 1) {
            surname = firstAndLastName[1];
        }
        return new Pair<>(firstName, surname);
    }

    /**
     * Blocks the looper thread until the latch is released. If interrupted, it returns whatever
     * password holds at that moment, possibly empty.
     */
    private String getPassword() {
        try {
            passwordCountdownLatch.await();
        } catch (InterruptedException e) {
            // do nothing
        }
        return password;
    }

    /**
     * Queues the facade logout on the looper thread rather than running it on the caller.
     */
    public void logout() {
        looperThread.post(
                new Runnable() {
                    @Override
                    public void run() {
                        facade.logout();
                    }
                }
        );
    }
}
