/*
 * Obtains a server session from a login service id and user token, then copies the session reply
 * into preferences. call() runs startSession, which asks Session to set the token. On success with
 * a valid reply, onSessionTokenParsed stores the session token, user identity, mail-UI flag,
 * latest-version links and call-disabling settings. A server error instead wipes the stored
 * credentials and throws a non-recoverable FetcherException. refreshSessionToken runs a fresh
 * stored-credential instance through DataKeeper and clears the Session when the result marks it as
 * bad.
 */
package com.belrarex.zula.model.fetcher_methods;

import android.content.Context;
import android.util.Log;

import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.constants.Login;
import com.belrarex.zula.model.data_keeper.DataKeeper;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.server_interface.transport.TransportResult;
import com.belrarex.zula.model.server_interface.types.SessionReply;

import java.util.Map;

import org.json.JSONObject;

public class FetchSessionToken extends FetcherMethod
{
    private final int serviceId;
    private final String userToken;

    /**
     * Uses the credentials saved at the last login: lastLoggedAs defaults to -1 and userToken to
     * an empty string when they are absent.
     */
    public FetchSessionToken(Context context)
    {
        super(context);
        Session.getInstance();
        serviceId = Preferences.getIntPref(context,"lastLoggedAs",-1);
        userToken = Preferences.getStringPref(context,"userToken", "");
    }

    public FetchSessionToken(Context context, int serviceId, String userToken)
    {
        super(context);
        this.serviceId = serviceId;
        this.userToken = userToken;
    }

    public JSONObject call() throws Exception
    {

        TransportResult result = startSession(context);
        // A non-success result other than SERVER_ERROR reaches this point without throwing and is
        // reported as null.
        if(result.isSuccess())
        {
            return result.getJsonObject();
        }
        return null;
    }

    private TransportResult startSession(Context context)
    {
        String hybridAppToken = null;
        // Only the Google login service sends a hybrid app token; every other service passes null.
        if(serviceId == Login.LOGGED_IN_USING_GOOGLE)
        {
            hybridAppToken = "YOUR_APP_SECRET";
        }
        TransportResult result = Session.getInstance().setToken(context, Login.serviceName(serviceId), userToken, hybridAppToken);

        if(result.isSuccess())
        {
            SessionReply sessionReply = Session.getInstance().getSessionRecord();
            // A successful transport whose reply is not valid leaves preferences untouched but
            // still returns the successful result.
            if(sessionReply.isValid())
            {
                onSessionTokenParsed(context, sessionReply);
            }
        }
        else if (result.getResultCode() == TransportResult.ResultCode.SERVER_ERROR)
        {
            // The saved userToken and lastLoggedAs are removed before throwing, so a later
            // stored-credential instance reads the defaults instead of the rejected login.
            clearAllCredentials();
            throw new FetcherException("Session fetching failure", result).setRecoverableByCacheRequest(false);
        }

        return result;
    }

    private void clearAllCredentials()
    {
        Preferences.cleanup(context, "userToken", "lastLoggedAs");
    }

    private static void onSessionTokenParsed(Context context, SessionReply sessionReply)
    {
        String token = sessionReply.getSessionToken();
        Preferences.setStringPref(context,"sessionToken",token);

        Preferences.setStringPref(context,"userId",sessionReply.getUserId());
        Preferences.setStringPref(context,"userName",sessionReply.getName());

        // This compares the persisted lastLoggedAs, not this instance's serviceId, so the two can
        // differ when the three-argument constructor was used.
        if(Preferences.getIntPref(context, "lastLoggedAs", Login.N_A) == Login.LOGGED_IN_USING_ZULA)
        {
            Preferences.setStringPref(context,"userPic",sessionReply.getPhotoUrl());
        }

        String latest_version_url = sessionReply.getLatestVersionUrl();
        boolean disable_calls = sessionReply.isDisableCalls();
        String disable_calls_message = sessionReply.getDisableCallsMessage();
        Map<String, Object> configMap = sessionReply.getConfigMap();

        // Mail UI stays on unless the config holds disable_mail_ui equal to "1". For example, a
        // missing key or "0" gives true.
        boolean zulaMailEnabled = !configMap.containsKey("disable_mail_ui")
                || !configMap.get("disable_mail_ui").equals("1");

        // The build feature flag overrides whatever the server config said.
        if(Definitions.features.zulaMailForced) zulaMailEnabled = true;

        Preferences.setBooleanPref(context,"MailUIEnabled",zulaMailEnabled);

        setLatestVersionUrl(context, latest_version_url);
        setDisabledCallsMessage(context, disable_calls_message);
        Preferences.setBooleanPref(context, "callsDisabled", disable_calls);
    }

    public static void setLatestVersionUrl(Context context, String url)
    {
        // A non-empty URL is stored as both the web and the device link. An empty one falls back
        // to a fixed web page link and a market: URI.
        if(url.length() > 0)
        {
            Preferences.setStringPref(context,"latestVersionWebUrl",url);
            Preferences.setStringPref(context,"latestVersionDevUrl",url);
        }
        else
        {
            Preferences.setStringPref(context,"latestVersionWebUrl","http://play.google.com/store/apps/details?id=com.belrarex.zula");
            Preferences.setStringPref(context,"latestVersionDevUrl","market://details?id=com.belrarex.zula");
        }
    }

    public static void setDisabledCallsMessage(Context context, String msg)
    {
        // An empty message falls back to the app's disabled_calls_message string resource.
        if(msg.length() > 0)
        {
            Preferences.setStringPref(context, "disabledCallsMessage", msg);
        }
        else
        {
            Preferences.setStringPref(context, "disabledCallsMessage", context.getString(R.string.disabled_calls_message));
        }
    }

    public TransportResult refreshSessionToken(boolean forceQuery)
    {
        // This builds a new FetchSessionToken from the saved preferences, not from this instance's
        // serviceId and userToken. It runs under the SessionToken key with forceQuery passed
        // straight through to DataKeeper.
        TransportResult result = DataKeeper.getInstance().await(context, "SessionToken", new FetchSessionToken(context), null, forceQuery);
        // When Session judges the result to be a bad session, the whole Session is cleaned up and
        // a warning is logged. The result is still returned to the caller.
        if(Session.doesItMeanBadSession(result))
        {
            Session.getInstance().cleanup(context);
            Log.w(Definitions.LOG_TAG,"Session token is totally invalid. Must reboot");
        }
        return result;
    }

}
