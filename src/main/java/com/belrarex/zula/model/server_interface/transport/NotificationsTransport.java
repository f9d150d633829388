package com.belrarex.zula.model.server_interface.transport;

import com.belrarex.zula.utils.HttpTransactions;
import com.belrarex.zula.utils.type_utils.StrUtils;

import org.json.JSONObject;

/**
 * Handles notifications fetching and received for certain groups
 * @see GenericTransport for more info
 */
public class NotificationsTransport {
	
	/**
	 * Fetches new notifications till the specified max_results.
	 * @param sessionToken the session cookie
	 * @param since the time tag until which to return newer posts. If null than return newest
	 * @param fromPostId the post id to page from. If not provided than return by newest without limits
	 * @param maxResults the maximum amount of posts required
	 * @return TransportResult
	 */
	public TransportResult postsNewest(String sessionToken, Float since, String fromPostId, 
			Integer maxResults){
		TransportResult resObject;
		try{
			JSONObject jRequest = new JSONObject().
					put("session_token", sessionToken);
			
			// A null or NaN value leaves "since" out, because org.json rejects NaN numbers with a
			// JSONException.
			if(since != null && !since.isNaN()){
				jRequest.put("since", since);
			}
			
			if(StrUtils.allValid(fromPostId)){
				jRequest.put("from", fromPostId);		
			}
			// A missing or non-positive limit is left out, so the server applies its own default.
			if(maxResults != null && maxResults > 0){
				jRequest.put("max_results",maxResults);
			}
			// Uses a 10-second timeout; failures and non-JSON replies come back in the result.
			String responseString = HttpTransactions.post("posts_newest", jRequest.toString(),
					new HttpTransactions.Configuration().setTimeoutSec(10));
			JSONObject response = new JSONObject(responseString);
			resObject = new TransportResult(response);
		} catch(Exception e){
			resObject = new TransportResult(null,e);
		}
		
		return resObject;
	}
}
