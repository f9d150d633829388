/*
 * Fetches the current user's details as a JSONObject. The constructor stores the session token in
 * the inherited sessionId, and call() hands it to a new UserTransport, so a token refreshed
 * afterwards is not used.
 */
package com.belrarex.zula.model.fetcher_methods;

import android.content.Context;

import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.server_interface.transport.UserTransport;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class FetchUserDetailsMethod extends FetcherMethod implements Callable<JSONObject>
{
	public FetchUserDetailsMethod(Context context) 
	{
		super(context);
		sessionId = Session.getInstance().getToken(context);
	}



	@Override
	public JSONObject call() throws Exception 
	{
		UserTransport userTransport = new UserTransport();
		return userTransport.userDetails(sessionId);
	}
}
