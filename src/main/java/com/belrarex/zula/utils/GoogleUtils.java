/*
 * Checks whether Play services can be used, and fetches the signed-in user's profile.
 * checkForGooglePlayServices logs the availability code and, for errors the user can fix, shows
 * the library's resolution dialog. updateUserInfo reads a stored token and submits GetUserInfoTask
 * to a JobManager, which performs the HTTP request. GetUserInfoTask then posts UserInfoRequestDone
 * to the main looper, which copies the id, name and picture, plus the stored account name, into
 * preferences. The two tasks share only the context and the parsed JSON passed between them.
 */
package com.belrarex.zula.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.StreamUtils;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.utils.threading.JobManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleUtils {

    public static final String GOOGLE_USERINFO_URL = "https://www.googleapis.com/oauth2/v1/userinfo?access_token=";


    /**
     * Returns true only for SUCCESS; any other code, or any Throwable thrown by the library calls,
     * yields false.
     */
    public static boolean checkForGooglePlayServices(Activity context) {
        boolean ret = false;

        try {
            // Getting the result of the Play Services
            int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);

            // The switch only logs; result codes not listed here log nothing.
            switch (result) {
                case ConnectionResult.SERVICE_MISSING: {
                    Log.i(Definitions.LOG_TAG, "dbg: G+ SERVICE_MISSING...");
                    break;
                }
                case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED: {
                    Log.i(Definitions.LOG_TAG, "dbg: G+ SERVICE_VERSION_UPDATE_REQUIRED...");
                    break;
                }
                case ConnectionResult.SERVICE_DISABLED: {
                    Log.i(Definitions.LOG_TAG, "dbg: G+ SERVICE_DISABLED...");
                    break;
                }
                case ConnectionResult.SERVICE_INVALID: {
                    Log.i(Definitions.LOG_TAG, "dbg: G+ SERVICE_INVALID...");
                    break;
                }
                case ConnectionResult.SUCCESS: {
                    Log.i(Definitions.LOG_TAG, "dbg: G+ AVAILABLE...");
                    break;
                }
            }

            if (result == ConnectionResult.SUCCESS) {
                ret = true;
            } else {
                // For a recoverable error the dialog is shown on the given activity, but the
                // method still returns false.
                if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
                    // 3 is the request code of the resolution dialog
                    GooglePlayServicesUtil.getErrorDialog(result, context, 3).show();
                } else {
                    Log.i(Definitions.LOG_TAG, "This device is not supported.");
                    Log.i(Definitions.NOTIF_TAG, "This device is not supported.");
                }
            }
        } catch (Throwable e) {
        }
        return ret;
    }

    public static void updateUserInfo(Context context) {
        // An unset token becomes the empty string, so the request is still sent with an empty
        // access_token; Uri.encode escapes characters such as '+' or '/' in the token.
        String token = Preferences.getStringPref(context, "googleToken", "");

        GetUserInfoTask getUserInfoTask = new GetUserInfoTask(GOOGLE_USERINFO_URL + Uri.encode(token), context);
        // A new JobManager is built on every call.
        new JobManager().submit(getUserInfoTask);
    }

    /**
     * Runs on the main looper after the request. A null jsonUserInfo, from a failed request or an
     * unparsable body, leaves the stored preferences untouched.
     */
    private static class UserInfoRequestDone implements Runnable {
        private final Context context;
        JSONObject jsonUserInfo;

        private UserInfoRequestDone(JSONObject jsonUserInfo, Context context) {
            this.jsonUserInfo = jsonUserInfo;
            this.context = context;
        }

        @Override
        public void run() {

            if (jsonUserInfo != null) {
                // The id and name are required: if either is missing, getString throws and nothing
                // is saved. A missing picture only leaves pic empty.
                try {
                    // Parsing userinfo info
                    String id = jsonUserInfo.getString("id");
                    String name = jsonUserInfo.getString("name");
                    // The email comes from the stored account preference, not from the response.
                    String email = Preferences.getStringPref(context, "googleAccount", "");
                    String pic = "";
                    try {
                        pic = jsonUserInfo.getString("picture");
                    } catch (JSONException ex) {
                        // picture is not available.
                    }

                    Log.d(Definitions.LOG_TAG, "dbg: *** id=" + id);
                    Log.d(Definitions.LOG_TAG, "dbg: *** name=" + name);
                    Log.d(Definitions.LOG_TAG, "dbg: *** email=" + email);
                    Log.d(Definitions.LOG_TAG, "dbg: *** pic=" + pic);

                    // Saving user info....
                    Preferences.setStringPref(context, "userId", id);
                    Preferences.setStringPref(context, "userName", name);
                    Preferences.setStringPref(context, "userEmail", email);
                    Preferences.setStringPref(context, "userPic", pic);
                } catch (JSONException e) {
                    Log.d(Definitions.LOG_TAG, "JSONException: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Performs the HTTP GET and parses the body. Any failure in reading or parsing is logged and
     * leaves jsonObject null.
     */
    private static class GetUserInfoTask implements Runnable {
        private String uri;
        private Context context = null;

        private GetUserInfoTask(String uri, Context context) {
            this.uri = uri;
            this.context = context;
        }

        @Override
        public void run() {

            JSONObject jsonObject = null;
            try {
                Log.i(Definitions.LOG_TAG, "dbg: sending google userinfo request");
                String str = StreamUtils.readToString(HttpTransactions.getInputStream(uri));

                Log.i(Definitions.LOG_TAG, "dbg: google userinfo res " + str);

                // Creating JSON Parser instance
                jsonObject = new JSONObject(str);

            } catch (Exception e) {
                Log.e(Definitions.LOG_TAG, "dbg: *** Failed: " + e.getLocalizedMessage());
            }

            // The result handler is posted even after a failure, so it receives null and decides
            // what to keep.
            new Handler(Looper.getMainLooper()).post(new UserInfoRequestDone(jsonObject, context));
        }
    }

}
