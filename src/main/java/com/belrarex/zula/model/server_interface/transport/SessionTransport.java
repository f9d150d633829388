/*
 * Starts and ends server sessions. Each method builds a JSON body, posts it through
 * HttpTransactions with the default configuration, and wraps the parsed reply, or any exception,
 * in a TransportResult.
 */
package com.belrarex.zula.model.server_interface.transport;

import android.net.Uri;

import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.utils.HttpTransactions;
import com.belrarex.zula.utils.type_utils.StrUtils;

import org.json.JSONObject;

/**
 * Handles session specific commands like session start and end commands
 * @see GenericTransport for more info
 */

public class SessionTransport{
		
	/**
	 * Sends the provider credentials plus a client object that embeds clientDesc as "device_info".
	 * The previous session token is added only when StrUtils.isValid accepts it. A testing field
	 * is added when Definitions.SERVER_URL does not contain "prod".
	 */
	public TransportResult sessionStart(String oldSessionToken, String authProviderName, 
			String userAuthToken, String authSecretToken, String clientVersion, JSONObject clientDesc)
	{
	    TransportResult ret;
	    try
	    {
	    	JSONObject postData = new JSONObject()
				 .put("user", new JSONObject().put("auth_provider", authProviderName)
				 .put("token", userAuthToken).put("secret", authSecretToken))
				 .put("client", new JSONObject().put("version", clientVersion)
				 .put("platform", "Android").put("device_info",clientDesc));
	       
		    if(StrUtils.isValid(oldSessionToken)){
		    	postData.put("session_token", oldSessionToken);
		    }
	    	if (!Definitions.SERVER_URL.contains("prod"))
	        {
	                postData.put("testing", true);
	        }

		    String responseData = HttpTransactions.post("session_start", postData.toString());
		    ret =  new TransportResult(new JSONObject(responseData));
	    } catch(Exception e){
	    	ret = new TransportResult(null,e);
	    }
	    return ret;
    }
	
	public TransportResult sessionEnd(String token, String currentRegistrationId)
	{
	    TransportResult ret;	    
	    try
        { //check if the token is empty. this screws up the whole thing so can't start sending requests to the server without it
            // An empty token throws here and a null token throws on isEmpty itself. Either way the
            // catch returns a failed result and nothing is posted.
            if (token.isEmpty()) throw new NullPointerException();
            JSONObject json = new JSONObject()
            .put("session_token", token);
            if (StrUtils.isValid(currentRegistrationId)){
            	// The registration id is percent-encoded with Uri.encode before it goes into the
            	// JSON. It is left out when StrUtils.isValid rejects it.
            	json.put("reg_id",Uri.encode(currentRegistrationId));
            }
            String responseData = HttpTransactions.post("session_end", json.toString());
            JSONObject res = new JSONObject(responseData);
                     
            ret =  new TransportResult(res);
        }
        catch (Exception e)
        {
                ret =  new TransportResult(null, e);        
        }
        return ret;        
    }

	

	 
}
