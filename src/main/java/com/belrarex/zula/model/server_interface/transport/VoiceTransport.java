/*
 * Sends voice-call account requests through the inherited post, which takes an endpoint name and a
 * JSON body and returns a TransportResult. Each method puts the session token and its own ids into
 * the body. If building the body throws, the exception is wrapped in a result with a null reply.
 */
package com.belrarex.zula.model.server_interface.transport;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceTransport extends GenericTransport {
    /**
     * Only JSONException is caught here, unlike the two methods below, which catch any Exception.
     * A runtime exception from post would reach the caller.
     */
    public TransportResult requestPassword(String sessionToken) {
        TransportResult result;

        try {
            JSONObject json = new JSONObject().put("session_token", sessionToken);
            result = post("c2call_get_password",json);
        } catch(JSONException error){
            result = new TransportResult(null, error);
        }

        return result;
    }

    /**
     * The c2cUserId argument is sent under the "c2call_id" key.
     */
    public TransportResult c2callUserSetId(String sessionToken, String c2cUserId) {
        TransportResult result;
        try {
            JSONObject json = new JSONObject()
                    .put("session_token", sessionToken)
                    .put("c2call_id", c2cUserId);
            result = post("c2call_user_set_id", json);
        } catch (Exception error) {
            result = new TransportResult(null, error);
        }
        return result;
    }

    /**
     * The c2cGroupId argument is sent under the "c2call_group_id" key.
     */
    public TransportResult c2callGroupSetId(String sessionToken, String groupId, String c2cGroupId) {
        TransportResult result;
        try {
            JSONObject json = new JSONObject()
                    .put("session_token", sessionToken)
                    .put("group_id", groupId)
                    .put("c2call_group_id", c2cGroupId);
            result = post("c2call_group_set_id", json);
        } catch (Exception error) {
            result = new TransportResult(null, error);
        }
        return result;
    }
}
