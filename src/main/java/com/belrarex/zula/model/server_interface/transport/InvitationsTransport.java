package com.belrarex.zula.model.server_interface.transport;

import com.belrarex.zula.model.server_interface.transport.helpers.Invitee;
import com.belrarex.zula.utils.HttpTransactions;
import com.belrarex.zula.utils.logging.LogUtils;
import com.belrarex.zula.utils.social_nets.SocialNetworkTokens;
import com.belrarex.zula.utils.telephony.SMSParams;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transport to handle invitations for groups details, search or revokal
 * @see GenericTransport for more info
 */
public class InvitationsTransport {
	
	/**
	 * Send an invitation request by receiving the required specifications
	 * @param sessionToken the session cookie
	 * @param groupId the group id to add the person to
	 * @param carrier the carrier parameters of the inviting device
	 * @param authToken a social network auth token
	 * @param invitees list of invites
	 * @return a transport result with the success status
	 */
    public TransportResult invite(String sessionToken, String groupId, SMSParams carrier,
    		SocialNetworkTokens authToken, Invitee... invitees){
    	GenericTransport transport = new GenericTransport();
    	TransportResult result;
        try 
        {
        	
        	// The carrier is added only when present and valid, so an invalid SMSParams is skipped
        	// silently rather than rejected.
        	JSONObject rootObj = new JSONObject().put("session_token",sessionToken).put("group_id", groupId);
        	if(carrier != null && carrier.valid()){
        		JSONObject carrierObj = createCarrierJson(carrier);
            	rootObj.put("carrier", carrierObj);
        	}
        	
            if(authToken!= null && authToken.isValid()){
            	JSONObject jauth_tokens = new JSONObject();
            	// With no secret the provider maps to the bare token string; with a secret it maps
            	// to a two-element array, token then secret.
            	if(authToken.getSocialNetworkSecret() == null){
            		jauth_tokens.put(authToken.getSocialNetworkName(), authToken.getSocialNetworkToken());
            	} else {
            		jauth_tokens.put(authToken.getSocialNetworkName(),
            				new JSONArray().put(authToken.getSocialNetworkToken())
            				.put(authToken.getSocialNetworkSecret()));
            	}
            	rootObj.put("auth_tokens",jauth_tokens);
            }

        	JSONArray invitationsArray = new JSONArray();
        	JSONObject invitationDetailsObj;
        	// Each invitee becomes {"name", "handle"}; with no invitees an empty array is still
        	// sent.
        	for(Invitee details : invitees){
        		invitationDetailsObj = new JSONObject();
        		invitationDetailsObj.put("name", details.name).put("handle", details.handle);
        		invitationsArray.put(invitationDetailsObj);
        	}
        	rootObj.put("invitees", invitationsArray);
            result = transport.post("invite", rootObj);
        } 
        catch (JSONException e)
        {
        	// Only JSON build errors reach here; post() reports its own failures in the result.
        	result = new TransportResult(null, e);
        }
        return result;
    }
    
    /**
     * Create a carrier JSON to match the server requirement
     * @param carrier
     * @return the JSON
     * @throws JSONException in case something went amiss 
     */
	private JSONObject createCarrierJson(SMSParams carrier)
			throws JSONException {
		return new JSONObject().put("mcc", carrier.getMcc()).
				put("mnc", carrier.getMnc()).
				put("isocc", carrier.getIsocc());
	}
    
    /**
     * The tokens map must not be null; iterating it would throw, and the failure is returned as a
     * result.
     */
    public TransportResult userSearch(String sessionToken, String name, String groupId, boolean getAll, HashMap<String, String[]> tokens)
    {
    	TransportResult result;
        try 
        {
        	JSONObject rootRequest = new JSONObject().put("session_token",sessionToken)
                    .put("name", name).put("group_id", groupId).put("get_all",getAll);
        	JSONObject tokensObject = new JSONObject();
        	for(Map.Entry<String, String[]> provider : tokens.entrySet()){
        		String values[] = provider.getValue();
        		// A single value is sent as a plain string and several as an array. For example
        		// {"fb":["t"]} gives "fb":"t", while {"tw":["t","s"]} gives "tw":["t","s"].
        		tokensObject.put(provider.getKey(), values.length == 1 ? values[0] : new JSONArray(Arrays.asList(values)));
        	}
        	
        	// "auth_tokens" is left out entirely when no provider was given.
        	if(tokensObject.length() > 0){
        		rootRequest.put("auth_tokens", tokensObject);
        	}
        	LogUtils.sens("InvitationTransport", "Requesting user_search in group " + groupId);
        	// Uses a 60-second timeout instead of the default configuration.
        	String response = HttpTransactions.post("user_search", rootRequest.toString(), new HttpTransactions.Configuration().setTimeoutSec(60));
        	result = new TransportResult(new JSONObject(response));
        } 
        catch (Exception e)
        {
        	result = new TransportResult(null, e);
        }
        return result;
    }
    
    /**
     * Sends a revoke request to the server
     * @param sessionToken that was received upon login
     * @param groupId the group that the handle was invited to
     * @param handle that was previously invited
     * @param carrier parameters of the inviting device
     * @return TRansportResult of the action
     */
    public TransportResult revoke(String sessionToken, 
    		String groupId, String handle, SMSParams carrier){
    	GenericTransport transport = new GenericTransport();
    	TransportResult result;
    	try {
    		JSONObject rootObj = new JSONObject().
    				put("session_token", sessionToken).
    				put("group_id", groupId).
    				put("handle",handle);
    		
			if(carrier != null && carrier.valid()){
	    		JSONObject carrierObj = createCarrierJson(carrier);
	        	rootObj.put("carrier", carrierObj);
	    	}
			result = transport.post("invite_revoke", rootObj);
		} catch (JSONException e) {
			result = new TransportResult(null, e);
		}
		return result;
    }

}
