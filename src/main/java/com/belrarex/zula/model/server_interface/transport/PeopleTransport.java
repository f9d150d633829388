package com.belrarex.zula.model.server_interface.transport;

import org.json.JSONObject;

/**
 * Handles people specific commands like getting your friends using a given social network by receiving it
 * @see GenericTransport for more info
 */

public class PeopleTransport extends GenericTransport{
	/**
	 * post() never throws, so the catch only covers building the request JSON.
	 */
	public TransportResult getFriends(String session_token)
	{
		TransportResult ret;
		try 
		{			
			JSONObject request = (new JSONObject().put("session_token", session_token));
			ret = post("user_get_friends", request);			
		}
		catch (Exception e) 
		{
			ret = new TransportResult(null, e);
		}
		return ret;
	}

}
