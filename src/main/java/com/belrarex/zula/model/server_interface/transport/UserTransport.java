/*
 * Sends user-account requests to the server. Each method builds a JSON body, usually holding the
 * session token plus request fields, posts it to a named endpoint through HttpTransactions.post,
 * and parses the reply text as JSON. The methods follow two styles. The first four return the raw
 * reply object, or null when posting or parsing fails. The rest wrap the reply in a
 * TransportResult, which carries any exception and lets callers use isSuccess, getMessage and
 * shouldRetry.
 */
package com.belrarex.zula.model.server_interface.transport;

import com.belrarex.zula.utils.HttpTransactions;
import com.belrarex.zula.utils.type_utils.StrUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserTransport {
    /**
     * A null return cannot tell a network failure from a reply that was not JSON. Any other
     * runtime exception is not caught and reaches the caller.
     */
    public JSONObject userDetails(String session_token) {
        JSONObject result;
        try {
            JSONObject jsonObject = new JSONObject().put("session_token", session_token);
            String response = HttpTransactions.post("user_details", jsonObject.toString());
            result = new JSONObject(response);
        } catch (JSONException|IOException error){
            // if anything happens, something is wrong, return null
            result = null;
        }
        return result;
    }

    /**
     * Same raw-object pattern as userDetails, with the email added to the body.
     */
    public JSONObject userAddEmail(String session_token, String email) {
        JSONObject result;
        try {
            JSONObject jsonObject = new JSONObject()
                    .put("session_token", session_token)
                    .put("email", email);
            String response = HttpTransactions.post("user_add_email", jsonObject.toString());
            result = new JSONObject(response);
        } catch (JSONException|IOException error){
            // if anything happens, something is wrong, return null
            result = null;
        }
        return result;
    }

    /**
     * Sends session_token and email to "user_delete_email". It returns null when posting or
     * parsing fails.
     */
    public JSONObject userDeleteMail(String session_token, String email) {
        JSONObject result;
        try {
            JSONObject jsonObject = new JSONObject()
                    .put("session_token", session_token)
                    .put("email", email);
            String response = HttpTransactions.post("user_delete_email", jsonObject.toString());
            result = new JSONObject(response);
        } catch (JSONException|IOException error){
            // if anything happens, something is wrong, return null
            result = null;
        }
        return result;
    }

    /**
     * Same body as userDeleteMail, sent to "user_replace_email".
     */
    public JSONObject userReplaceMail(String session_token, String email) {
        JSONObject result;
        try {
            JSONObject jsonObject = new JSONObject()
                    .put("session_token", session_token)
                    .put("email", email);
            String response = HttpTransactions.post("user_replace_email", jsonObject.toString());
            result = new JSONObject(response);
        } catch (JSONException|IOException error){
            // if anything happens, something is wrong, return null
            result = null;
        }
        return result;
    }

    /**
     * The profile fields go inside a nested "info" object rather than at the top level. The
     * endpoint is the same "user_change" as the overload below.
     */
    public TransportResult userChange(String session_token, String name, String company, String title) {
        TransportResult result;

        try {
            JSONObject jsonObject = new JSONObject()
                    .put("session_token", session_token)
                    .put("info", new JSONObject()
                            .put("name", name)
                            .put("company", company)
                            .put("title", title));
            String response = HttpTransactions.post("user_change", jsonObject.toString());
            result = new TransportResult(new JSONObject(response));
        } catch (Exception error){
            result = new TransportResult(null, error);
        }

        return result;
    }

    /**
     * The email is always sent. The "password" key is added only when StrUtils.isValid accepts the
     * password; otherwise it is left out of "info".
     */
    public TransportResult userChange(String session_token, String email, final String password){
        TransportResult result;

        try {
            JSONObject info = new JSONObject().put("email", email);
            if (StrUtils.isValid(password)) {
                info.put("password", password);
            }

            JSONObject jsonObject = new JSONObject().put("session_token", session_token).put("info", info);
            String response = HttpTransactions.post("user_change", jsonObject.toString());
            result = new TransportResult(new JSONObject(response));
        } catch (Exception error){
            result = new TransportResult(null, error);
        }

        return result;
    }

    /**
     * The only request here without a session token; the body holds just login_name.
     */
    public TransportResult forgotPassword(String login_name) {
        TransportResult result;
        try {
            JSONObject jsonObject = new JSONObject().put("login_name", login_name);
            String response = HttpTransactions.post("forgot_password", jsonObject.toString());
            result = new TransportResult(new JSONObject(response));
        } catch (Exception error){
            result = new TransportResult(null, error);
        }
        return result;
    }

    /**
     * Sends the handle string unchanged with the session token; any failure is wrapped as in
     * userChange.
     */
    public TransportResult userVerifyHandle(String session_token, String handle) {
        TransportResult result;
        try{
            JSONObject jsonObject = new JSONObject()
                    .put("session_token", session_token)
                    .put("handle", handle);
            String response = HttpTransactions.post("user_verify_handle", jsonObject.toString());
            result = new TransportResult(new JSONObject(response));
        } catch (Exception e) {
            result = new TransportResult(null, e);
        }
        return result;
    }
}
