/*
 * Holds the process-wide session: the token, its start time and its expiry kept in Preferences,
 * and the latest session record kept in memory. setToken runs up to three sessionStart requests
 * under the write lock and stores token, time and expiry on success; cleanLocalTokenRegister and
 * cleanup wipe the token state. The constructor subscribes the singleton to the SESSION_TOKEN tag,
 * so a DataKeeper result for that tag replaces sessionRecord when it is newer. A
 * ReentrantReadWriteLock orders these steps: getToken reads under the read lock and every writer
 * takes the write lock.
 */
package com.belrarex.zula.model.data_keeper;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.server_interface.transport.SessionTransport;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.model.server_interface.types.SessionReply;
import com.belrarex.zula.utils.SystemUtils;
import com.belrarex.zula.utils.json.JsonParser;
import com.belrarex.zula.utils.threading.LooperThread;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.util.Date;
import java.util.Random;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class Session implements UpdateNotificationCentre.OnPopulatedListener {
    private static final String SESSION_TAG = Definitions.LOG_TAG + "-" + "SESSION";
    /**
     * Creating the instance here subscribes it when the class loads; the centre holds listeners
     * weakly, and this static field is what keeps it reachable.
     */
    private static Session self = new Session();
    private String token = null;
    private ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    /* Equals null if not considered valid */
    private JSONObject sessionRecord = null;
    public static final String SESSION_FILE_JSON = "SessionFile.json";
    private Session() {
        UpdateNotificationCentre.getInstance().subscribe(DataKeeperTags.SESSION_TOKEN, this);
    }

    public static Session getInstance() {
        return self;
    }

    /**
     * A bad session means a failed result whose "message" text contains "session_token".
     */
    public static boolean doesItMeanBadSession(TransportResult transportResult) {
        return !transportResult.isSuccess() && JsonParser.getString(transportResult.getJsonObject(), "message").contains("session_token");
    }

    /**
     * Expiry is stored in milliseconds; 0 means never set and is treated as not expired.
     */
    public static boolean isLikelyToBeExpired(Context context) {
        long expirationTime = Preferences.getLongPref(context, "SessionExpiryTime", 0);
        long now = new Date().getTime();
        return expirationTime > 0 && now > expirationTime;
    }

    public String getToken(Context context) {
        if (context == null) {
            throw new NullPointerException();
        }
        ReentrantReadWriteLock.ReadLock readLock = readWriteLock.readLock();

        readLock.lock();
        Log.d(SESSION_TAG, "Read lock " + Thread.currentThread().toString());
        // Re-reads the stored token on each call and copies it into the token field that
        // obtainTokenCycle sends; an empty string means none is stored.
        token = Preferences.getStringPref(context, "sessionToken", "");
        String buff = token;
        Log.d(SESSION_TAG, "Read unlock " + Thread.currentThread().toString());
        readLock.unlock();
        return buff;
    }

    public long getTokenAge(Context context) {
        // Milliseconds since the last successful start; with no stored timestamp (0) this equals
        // the current epoch time.
        return (new Date().getTime() - Preferences.getLongPref(context, "SessionTimeStamp", 0));
    }

    public TransportResult setToken(Context context,
                                    String serviceName,
                                    String userToken,
                                    String serviceSecret) {
        // Loads the stored token into the field before the write lock is taken, so sessionStart
        // sends the existing token.
        getToken(context); //set token here
        ReentrantReadWriteLock.WriteLock writeLock = readWriteLock.writeLock();
        TransportResult transportResult = new TransportResult(null);
        // Only one thread at a time runs the cycle, and getToken callers wait until it ends.
        writeLock.lock();
        Log.d(SESSION_TAG, "Write lock " + Thread.currentThread().toString());
        try {
            transportResult = obtainTokenCycle(context, serviceName, userToken, serviceSecret, transportResult);
        } finally {
            writeLock.unlock();
            Log.d(SESSION_TAG, "Write unlock " + Thread.currentThread().toString());
        }
        return transportResult;
    }

    private TransportResult obtainTokenCycle(Context context,
                                             String serviceName,
                                             String userToken,
                                             String serviceSecret,
                                             TransportResult transportResult) {
        // Starts from the failed empty result passed in and stops after a success or the third
        // attempt.
        for (int i = 1; !transportResult.isSuccess() && i <= 3; ++i) {
            Log.d(Definitions.LOG_TAG, "Session trial #" + i);
            JSONObject jsonDeviceInfo = getDeviceInfo(context);
            // Sends the token loaded by getToken, or null once a server error has cleared it in an
            // earlier attempt.
            transportResult = new SessionTransport().sessionStart(
                    token, serviceName, userToken, serviceSecret, SystemUtils.getVersionName(context), jsonDeviceInfo);

            TransportResult.ResultCode resultCode = transportResult.getResultCode();

            if (transportResult.isSuccess()) {
                sessionRecord = transportResult.getJsonObject();
                token = JsonParser.getString(sessionRecord, "session_token");
                Preferences.setStringPref(context, "sessionToken", token);
                Preferences.setLongPref(context, "SessionTimeStamp", new Date().getTime());
                /* Seconds to milliseconds */
                long expirationTime = JsonParser.getLong(sessionRecord, "session_expiration_time") * 1000;
                Preferences.setLongPref(context, "SessionExpiryTime", expirationTime);
            }
            else if (resultCode == TransportResult.ResultCode.SERVER_ERROR) {
                // A server error drops the stored token so the next attempt starts without one;
                // the write lock is reentrant, so taking it again here does not block.
                if (token != null)
                    cleanLocalTokenRegister(context);
            } else if (resultCode == TransportResult.ResultCode.NO_REPLY) {
                // NO_REPLY ends the cycle at once; other failure codes go on to the next attempt.
                return transportResult;
            }
        }
        return transportResult;
    }

    /**
     * Builds the device description sent with every session attempt.
     */
    private JSONObject getDeviceInfo(Context context) {
        JSONObject jsonObject = new JSONObject();
        try {
            String udid = Preferences.getStringPref(context, "InstallationUniqueId", "");
            // The installation id is made once: 6 random bytes encode to 8 URL-safe Base64
            // characters, the current milliseconds are appended, and the result is stored for
            // reuse.
            if (!StrUtils.allValid(udid)) {
                byte[] byteArray = new byte[6];
                Random random = new Random(System.currentTimeMillis());
                random.nextBytes(byteArray);
                udid = Base64.encodeToString(byteArray, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + System.currentTimeMillis();
                Preferences.setStringPref(context, "InstallationUniqueId",udid);
            }
            jsonObject.put("udid",udid);
            jsonObject.put("os_name","android");
            jsonObject.put("os_version", Build.VERSION.RELEASE);
            jsonObject.put("device_model", Build.MANUFACTURER + " : " + Build.DEVICE);
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    public boolean isValid() {
        // Validity is judged by the SessionReply parsed from sessionRecord, which is null after a
        // local clean.
        return getSessionRecord().isValid();
    }

    /**
     * Clears the token and record in memory and the token and timestamp in Preferences;
     * SessionExpiryTime and InstallationUniqueId are left as they are.
     */
    public void cleanLocalTokenRegister(Context context) {
        readWriteLock.writeLock().lock();
        token = null;
        sessionRecord = null;
        Preferences.setStringPref(context, "sessionToken", "");
        Preferences.setLongPref(context, "SessionTimeStamp", 0);
        readWriteLock.writeLock().unlock();
    }

    public SessionReply getSessionRecord() {
        return new SessionReply().fromJson(sessionRecord);
    }

    /* Ends the session on the server, sets everything in Session to null, making it invalid,
    * and deletes the session token saved in preferences */
    public void cleanup(final Context context) {
        // Both values are read on the caller's thread before the local clean below empties the
        // stored token.
        final String regId = Preferences.getStringPref(context, "gcmRegId", "");
        final String sessionToken = Session.getInstance().getToken(context);
        LooperThread logoutThread = new LooperThread("LogoutThread");
        logoutThread.post(new Runnable() {
            @Override
            public void run() {
                // The sessionEnd result is ignored, and local state is cleared without waiting for
                // this request.
                new SessionTransport().sessionEnd(sessionToken, regId);
            }
        }).shutdown();

        cleanLocalTokenRegister(context);
    }

    @Override
    public void onPopulated(Context context, TransportResult transportResult, From from) {
        ReentrantReadWriteLock.WriteLock writeLock = readWriteLock.writeLock();
        writeLock.lock();
        if (transportResult.isSuccess()) {
            JSONObject updatedSession = transportResult.getJsonObject();
            // An update is taken when the current record is not valid or its
            // last_activity_timestamp is larger; with equal timestamps the current record stays.
            if (!isValid() || JsonParser.getLong(updatedSession, "last_activity_timestamp") >
                    JsonParser.getLong(sessionRecord, "last_activity_timestamp")) {
                sessionRecord = updatedSession;
            }
        }
        writeLock.unlock();
    }
}
