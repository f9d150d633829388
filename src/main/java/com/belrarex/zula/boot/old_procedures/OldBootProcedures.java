/*
 * Registers the device for Google Cloud Messaging, keeps the registration ID in the package-named
 * SharedPreferences file and reports it to the server. initGcm retries oneInitGcmCycle up to three
 * times. Each cycle reads the cached ID through getRegistrationId and registers a new one when the
 * cached one is missing or belongs to another app version. It then posts the ID with the session
 * token via sendGCMRegistrationIdToBackend, and only after that stores a freshly registered ID
 * with the current version code and name. wipeGCMPreferences and removeOldGcmId undo this by
 * unregistering and clearing the file.
 */
package com.belrarex.zula.boot.old_procedures;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.ShShGeneralUtils;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.DataKeeper;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.model.server_interface.types.UserDetails;
import com.belrarex.zula.utils.HttpTransactions;
import com.belrarex.zula.utils.SystemUtils;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.io.IOException;

import org.json.JSONObject;

public class OldBootProcedures {


    /**
     * storeRegistrationId
     *
     * @param context
     * @param regId   registration ID
     *
     *                Stores the registration ID and app versionCode in the application's {@code SharedPreferences}.
     */
    private static void storeRegistrationId(Context context, String regId) {
        // Writes into the same package-named file that getRegistrationId reads, so the three keys
        // written here are what the next cycle compares against the running app.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = SystemUtils.getVersionNumber(context);
        Log.i(Definitions.LOG_TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // Recording the version name as well as the code means getRegistrationId discards the ID
        // when either one changes.
        editor.putString(PROPERTY_VERSION_NAME, SystemUtils.getVersionName(context));
        // apply() updates the in-memory prefs at once and writes to disk asynchronously, so a
        // later read in this process already sees the new ID.
        editor.apply();
    }

    /**
     * gets the shared properties for gcm
     *
     * @param context
     * @return
     */
    public static SharedPreferences getGCMPreferences(Context context) {
        // The file is named after the package, so wipeGcmSharedPrefs clears every key kept in it,
        // not only the three GCM keys.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * drop all the shared properties of gcm
     *
     * @param context
     */
    public static void wipeGCMPreferences(Context context) {
        // Unregistering comes first; its IOException is swallowed, so the prefs are cleared even
        // when the unregister call fails.
        unregisterGcmBlanco(context);
        wipeGcmSharedPrefs(context);
    }

    /**
     * clears only the gcm shared prefs
     *
     * @param context
     */
    public static void wipeGcmSharedPrefs(Context context) {
        SharedPreferences sharedPreferences = getGCMPreferences(context);
        sharedPreferences.edit().clear().apply();
    }

    /**
     * unregisters gcm for current device/user
     *
     * @param context
     */
    public static void unregisterGcmBlanco(Context context) {
        try {
            GoogleCloudMessaging.getInstance(context).unregister();
        } catch (IOException e) {
        }
    }


    /**
     * Keys in the package-named prefs file; a stored ID counts as usable only while the stored
     * version code and name equal the running ones.
     */
    private static final String PROPERTY_VERSION_NAME = "AppVersionName";
    private static final String PROPERTY_REG_ID = "registration_id3";
    private static final String PROPERTY_APP_VERSION = "appVersion3";


    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";


    /**
     * sendGCMRegistrationIdToBackend
     *
     * @param context
     * @param gcmRegId
     * @return true if a send was attempted, whatever the server answered
     */
    private static boolean sendGCMRegistrationIdToBackend(Context context, String gcmRegId) {
        boolean sent = false;
        // An empty ID, which getRegistrationId returns when nothing usable is cached, is never
        // sent and yields false.
        if (!gcmRegId.isEmpty()) {
            // Without a connection nothing is posted and the method returns false.
            if (ShShGeneralUtils.IsInternetConnected(context)) {
                Log.d(Definitions.LOG_TAG, "dbg: ### GCM reg id obtained");

                JSONObject request = new JSONObject();

                try {
                    String tokenTxt = Session.getInstance().getToken(context);
                    request.put("session_token", tokenTxt);
                    // The ID is saved under gcmRegId before the post, so it stays saved even if
                    // the request then fails.
                    Preferences.setStringPref(context, "gcmRegId", gcmRegId);
                    request.put("reg_id", Uri.encode(gcmRegId));
                    // 30 * 24 * 3600 = 2,592,000, the number of seconds in 30 days.
                    request.put("ttl", 30 * 24 * 3600);
                    String response = HttpTransactions.post("android_set_channel", request.toString());
                    // A response that is not valid JSON throws here and lands in the catch, which
                    // only logs.
                    TransportResult responseHolder = new TransportResult(new JSONObject(response));

                    final String msg;
                    if (responseHolder.isSuccess()) {
                        msg = "Sending GCM token succeeds";
                    } else {
                        msg = "Failed to send GCM token";
                    }
                    Log.d(Definitions.LOG_TAG, msg);
                } catch (Exception e) {
                    Log.w(Definitions.LOG_TAG, "GCM returns " + e.getMessage());
                }
                // Set after the try, so an exception from the token lookup, the post or the
                // parsing still counts as an attempted send.
                sent = true;
            }
        }
        return sent;
    }

    private static final int TRY_GCM_AND_SEND = 3;

    public static void initGcm(Context context) {
        // A failed cycle is retried, up to three in all; the loop stops at the first cycle that
        // returns normally, and if all three throw, the method returns without reporting it.
        for (int iter = 0; iter < TRY_GCM_AND_SEND; ++iter) {
            try {
                oneInitGcmCycle(context);
                break;
            } catch (Exception e) {
            }
        }
    }

    public static void oneInitGcmCycle(Context context) throws IOException {
        boolean gcmRegistrationNeeded = false;
        String gcmRegId = getRegistrationId(context);
        // getRegistrationId returns an empty string both when no ID is stored and after an app
        // update, and either case leads to a new registration.
        if (!StrUtils.isValid(gcmRegId)) {
            gcmRegistrationNeeded = true;
        }
        if (gcmRegistrationNeeded) {
            // An IOException from register propagates to initGcm, which then starts another cycle.
            gcmRegId = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
        }
        // The returned flag is ignored, so a fresh ID is stored below even when it could not be
        // sent.
        sendGCMRegistrationIdToBackend(context, gcmRegId);
        if (gcmRegistrationNeeded) {
            storeRegistrationId(context, gcmRegId); // Saves the registration ID - no need to register again.
        }
    }


    /**
     * getRegistrationId
     *
     * @param context application's context.
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(Definitions.LOG_TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        String registeredVersionName = prefs.getString(PROPERTY_VERSION_NAME, "");
        int currentVersion = SystemUtils.getVersionNumber(context);
        // Example: stored code 5 and name 1.2 while the app now runs code 6 gives an empty string,
        // so oneInitGcmCycle registers again; a missing code reads as Integer.MIN_VALUE.
        if (registeredVersion != currentVersion || !registeredVersionName.equals(SystemUtils.getVersionName(context))) {
            Log.i(Definitions.LOG_TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * removeOldGcmId
     *
     * @param context
     */
    public static void removeOldGcmId(Context context) {
        OldBootProcedures.wipeGCMPreferences(context);
    }


    /**
     * Listener handed to a DataKeeper refresh; it keeps the Context it was built with and uses it
     * only to write preferences in onDone.
     */
    public static class OnUserRefreshCompleted implements DataKeeper.OnRefreshDoneListener {


        Context context;

        public OnUserRefreshCompleted(Context context) {
            this.context = context;
        }

        @Override
        public void onDone(JSONObject msg) {

            // Parses the refresh message into UserDetails; the server sends "off" flags, so the
            // two boolean prefs below store their negation.
            UserDetails userDetails = new UserDetails().fromJson(msg);

            // Example: calls_off true stores prefsOneOnOneCalls as false, and pn_off false stores
            // prefsPushNotifications as true.
            Preferences.setBooleanPref(context, "prefsOneOnOneCalls", !userDetails.isCalls_off());
            Preferences.setStringPref(context, "userAboutMe", userDetails.getAbout_me());
            Preferences.setBooleanPref(context, "prefsPushNotifications", !userDetails.isPn_off());

        }
    }
}
