/*
 * Requests the newest notification posts through NotificationsTransport, reading the session token
 * when call() runs. The optional since, pageId and maxResults filters stay null unless the
 * four-argument constructor sets them.
 */
package com.belrarex.zula.model.fetcher_methods;

import android.content.Context;

import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.server_interface.transport.NotificationsTransport;
import com.belrarex.zula.model.server_interface.transport.TransportResult;

import org.json.JSONObject;

public class FetchNotificationsMethod extends FetcherMethod
{
	private Float since = null;
	private String pageId = null;
	private Integer maxResults = null;
	
	public FetchNotificationsMethod(Context context) 
	{
		super(context);
	}
	
	public FetchNotificationsMethod(Context context, Float since, String pageId, Integer maxResults)
	{
		super(context);
		
		this.since = since;
		this.pageId = pageId;
		this.maxResults = maxResults;
	}

	@Override
	public JSONObject call() throws Exception 
	{
		String session = Session.getInstance().getToken(context);
		NotificationsTransport transport = new NotificationsTransport();
		TransportResult result = transport.postsNewest(session, since, pageId, maxResults);
		// The caller learns only whether the request succeeded: success yields an empty JSONObject
		// and any other result yields null, and the transport's payload is not returned.
		if(result.isSuccess())
			return new JSONObject();
		return null;
	}
}
