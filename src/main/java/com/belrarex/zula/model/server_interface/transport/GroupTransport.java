/*
 * Builds JSON request bodies for group commands and posts them to the server. Each method sends
 * one command name together with a session token and its own fields. Two result styles coexist.
 * postGroupChange, groupC2callSet, groupKick, groupList and groupMemberList return a
 * TransportResult that holds either the server's reply or the caught exception. The other methods
 * return the parsed JSONObject, or the raw string for getGroupAsStringForId, and return null when
 * an exception they catch is thrown. No state is kept between calls.
 */
package com.belrarex.zula.model.server_interface.transport;

import com.belrarex.zula.utils.HttpTransactions;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives requests to send group oriented commands to the server and 
 * generates the JSONs to do so. See @method-comments for more info
 * @see GenericTransport for more info
 */
public class GroupTransport extends GenericTransport{

	public static final String GROUP_PN_SOUND_OFF_FLAG 		= "pn_sound_off";
	public static final String BLOCK_CONFERENCE_CALLS_FLAG 	= "block_conf_calls"; 
    public static final String GROUP_ALLOW_ALL_TO_INVITE 	= "all_can_invite";
    public static final String SUPPRESS_NOISE_PNS 	= "suppress_noise_pns";

    
    /**
     * Returns the server's group_details reply as an unparsed string. If building the JSON or
     * posting throws, the empty catch leaves responseData at its initial null, so the caller gets
     * null.
     */
    public String getGroupAsStringForId(String sessionToken, String groupId){
        String responseData = null;
        try{
        	JSONObject postParams = new JSONObject().put("session_token",sessionToken).put("group_id", groupId);        

            responseData = HttpTransactions.post("group_details", postParams.toString());
        } catch (JSONException | IOException e) 
        {
        }
        return responseData;
    }
    
    /**
     * Sends the caller's changes object nested under "properties" with the group_member_change
     * command. The reply is parsed into a JSONObject. Any exception, including a reply that isn't
     * a JSON object, yields null.
     */
    public JSONObject groupMemberChange(String session_token, String group_id, JSONObject changes)
    {
        JSONObject groupJson = null;
        try{
            JSONObject postData = new JSONObject().put("session_token", session_token).put("group_id", group_id).put("properties", changes);
            String responseData = HttpTransactions.post("group_member_change", postData.toString());              
            groupJson = new JSONObject(responseData);
        }
        catch (Exception e)
        {
        }
        return groupJson;
    }
    
    /**
     * Returns null on JSON or IO failure; photoCount is sent unchanged as "n".
     */
    public JSONObject groupGetStockPhotos(String sessionToken, int photoCount){
        JSONObject groupJson = null;
        try{
            String responseData = HttpTransactions.post("group_get_stock_photos", new JSONObject().put("session_token", sessionToken).put("n", photoCount).toString());            
            groupJson = new JSONObject(responseData);
        }catch (JSONException | IOException e)
        {
        }
        return groupJson;
    }
    
    /**
     * Sends the same group_details request as getGroupAsStringForId but parses the reply. A reply
     * that isn't a JSON object throws JSONException, and the method returns null.
     */
    public JSONObject groupDetails(String session_token, String group_id)
    {
        JSONObject groupJson = null;
        try{
            String responseData = HttpTransactions.post("group_details", new JSONObject().put("session_token", session_token).put("group_id", group_id).toString());            
            groupJson = new JSONObject(responseData);
        }catch (JSONException | IOException e)
        {
        }
        return groupJson;
    }
    
    
    /**
     * Posts the proposed name under "group_name" and hands back the parsed reply as is. It returns
     * null when building, posting or parsing throws IOException or JSONException.
     */
    public JSONObject suggestMailNames(String sessionToken, String newGroupName)
    {
        JSONObject responseJson = null;
        try {
            String responseData = HttpTransactions.post("group_suggest_mail_names", new JSONObject().put("session_token", sessionToken).put("group_name", newGroupName).toString());
            responseJson = new JSONObject(responseData);
        } 
        catch (IOException | JSONException e) {}
        return responseJson;
    }

    /**
     * Flattens the varargs attributes into one "group_properties" object keyed by each Attribute's
     * key. A repeated key keeps the last value, because JSONObject.put replaces it, so (a,1),(a,2)
     * sends {"a":2}. With no attributes an empty object is sent.
     */
    public TransportResult postGroupChange(String session_token, String group_id, Attribute... changes)
    {
        TransportResult transportRes;
        try{
            JSONObject postData = new JSONObject().put("session_token", session_token).put("group_id", group_id);
            JSONObject postedProperties = new JSONObject();
            for(Attribute attr : changes){
            	postedProperties.put(attr.getKey(), attr.getValue());
            }
            postData.put("group_properties", postedProperties);
            // The inherited post uses the default HttpTransactions configuration and wraps its own
            // send and parse errors. The outer catch therefore handles failures raised while
            // building the request.
            transportRes = this.post("group_change", postData);  
        }
        catch (Exception e) {
        	transportRes = new TransportResult(null,e);
        }
        return transportRes;
    }
    
    /**
     * Sends the passcode as "access_code". Here any exception, not only IO or JSON ones, turns
     * into a null return.
     */
    public JSONObject postGroupJoin(String session_token, String group_id, String passCode)
    {
        JSONObject newGroupJson = null;
        try {
            String responseData = HttpTransactions.post("group_join", new JSONObject().put("session_token", session_token).put("group_id", group_id).put("access_code", passCode).toString());            
            newGroupJson = new JSONObject(responseData);
        } 
        catch (Exception e) {
        }        
        return newGroupJson;
    }
    
    /**
     * max_results caps the page size and from is passed as given. A null from makes JSONObject.put
     * drop the key rather than send it.
     */
    public TransportResult groupList(String session_token, int max_results, String from, boolean show_support){

        TransportResult res = null;
        try {
        	String responseData = HttpTransactions.post("group_list", new JSONObject().put("session_token", session_token)
                    .put("max_results", max_results)
                    .put("from", from)
                    .put("show_support", show_support)
                    .toString());            
            res = new TransportResult(new JSONObject(responseData));
        } catch (Exception e) {
        	res = new TransportResult(null, e);
        }
    	return res;
    }

	/**
	 * Gets a list of people in a given group
	 * @param token
	 * @param group_id
	 * @return a transport result with the server's response
	 */
	public TransportResult groupMemberList(String token, String group_id){
		TransportResult res = null;
		try 
		{
			JSONObject posted_object = new JSONObject().put("session_token", token).put("group_id", group_id);
			String response = HttpTransactions.post("group_members", posted_object.toString());
			
			
			// Parsing happens inside the try, so a reply that isn't JSON becomes a failed
			// TransportResult instead of an exception reaching the caller.
			JSONObject myJSON = new JSONObject(response);
			res  = new TransportResult(myJSON);
		} 
		catch (Exception e) 
		{
			res = new TransportResult(null, e);
		}
		return res;
	}

	/**
	 * Sends the external id as "c2call_group_id". Only JSONException is caught here because the
	 * inherited post already wraps network and parse errors.
	 */
	public TransportResult groupC2callSet(String user_token, String group_id, String newC2CallGroupId) 
	{
		TransportResult res;
		try {
			JSONObject editGroupObj = new JSONObject().put("session_token",user_token).put("group_id", group_id).put("c2call_group_id", newC2CallGroupId);
			res = post("group_c2call_set", editGroupObj);
		} catch (JSONException e) {
			res = new TransportResult(null,e);
		}
		return res;
	}
	
	/**
	 * Send a group kick command to the server
	 * @param session_token
	 * @param group_id the group to kick from
	 * @param member_id to kick
	 * @return a transport result with the response from the server
	 */
	public TransportResult groupKick(String session_token, String group_id, String member_id)
	{
		TransportResult transportRes;
        try{
            JSONObject postData = new JSONObject().put("session_token", session_token).put("group_id", group_id).put("member_id", member_id);
            // Goes through the inherited post, so the result carries the parsed server JSON, or
            // the post's own caught exception, using the default configuration.
            transportRes = this.post("group_kick", postData);              
        }
        catch (Exception e) {
        	transportRes = new TransportResult(null,e);
		}
        return transportRes;
	}
}
