/*
 * Builds JSON bodies for post commands and posts each directly with HttpTransactions: send, paged
 * read, action response, delete and unpin. Every method returns a TransportResult holding either
 * the server's parsed JSON or the exception caught while building, sending or parsing. The nested
 * PostsReadDirection enum maps read directions to the strings postsRead places in its "direction"
 * field. postsRead uses a 10-second timeout; the other commands use the default configuration.
 */
package com.belrarex.zula.model.server_interface.transport;

import com.belrarex.zula.utils.HttpTransactions;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles commands for fetching, reading and updating posts
 * @see GenericTransport for more info
 */
public class PostsTransport  {
	
	/**
	 * Each constant carries its exact wire value. The getter is private, but postsRead can still
	 * call it because an enclosing class can reach a nested type's private members.
	 */
	public static enum PostsReadDirection {
		BACKWARD_IN_TIME	("backward"),
		FORWARD_IN_TIME		("forward"),
		BOTH				("both");

	    private final String stringValue;

	    PostsReadDirection(String direction){
	        this.stringValue = direction;
	    }
	    
	    private String getStringValue(){
	        return stringValue;
	    }
	}
	
    /**
     * Sends metadata as the post's "content" to the id given in thread_id, which goes out under
     * "to_id". cpid and the buffered flag are passed through unchanged.
     */
    public TransportResult postSend(String session_token,
    		String thread_id, JSONObject metadata,String cpid, boolean buffered)
    {
    	TransportResult ret;
    	try 
    	{
            JSONObject json = new JSONObject();
            json.put("session_token", session_token)
    		.put("to_id", thread_id)
            .put("content", metadata)
            .put("buffered", buffered)
            .put("cpid", cpid);            
            String data = json.toString();
            String responseData = HttpTransactions.post("post_send", data);
            JSONObject myJSON = new JSONObject(responseData);
            ret =  new TransportResult(myJSON);
        }
        catch (Exception e)
        {
        	ret =  new TransportResult(null, e);
        }        
        return ret;
    }
    
    /**
     * Gets specific posts requested by the UI (not for realtime notifications, use @notifications transport for that)
     * If a start time is received than scroll by it
     * @param session_token the session cookie
     * @param thread_id to return the specific posts for
     * @param direction to read in (backwards or forwards in time)
     * @param start timestamp to scroll from
     * @param maxResults the maximum amount of posts required
     * @param markRead whether to mark the read posts as read
     */
    public TransportResult postsRead(String session_token, String thread_id,
    		PostsReadDirection direction, Double start, int maxResults, boolean markRead)
    {
        TransportResult ret;
        try{
        	        	
            // A null direction throws NullPointerException at getStringValue, and the catch turns
            // it into a failed result before any request is sent.
            JSONObject json = new JSONObject()
            		.put("session_token", session_token)
                    .put("thread_id", thread_id)
                    .put("mark_read", markRead)
                    .put("direction", direction.getStringValue())
                    .put("max_results", maxResults);
            // start is included only when it is non-null and positive. A start of 0.0 or a
            // negative value sends no "start" key, the same as passing null.
            if (start != null && start > 0.){//just in case
            	json.put("start", start);
            }
                                
            String data = json.toString();
            String responseData = HttpTransactions.post("posts_read", data, new HttpTransactions.Configuration().setTimeoutSec(10));
            JSONObject myJSON = new JSONObject(responseData);
            ret =  new TransportResult(myJSON);
        }
        catch (Exception e){
          	ret =  new TransportResult(null, e);
        }
        return ret;
    }

    public TransportResult actionResponse(String session_token, String post_id, boolean yes_no) {
        TransportResult ret;
        try{         	    
            // Encodes the answer as an object with one key set to true: yes_no true sends
            // {"yes":true} and false sends {"no":true}.
            JSONObject componenent_content = new JSONObject().put(yes_no ? "yes": "no", true);
            
            JSONObject req = new JSONObject()
                    .put("session_token", session_token)
                    .put("post_id", post_id)
                    .put("response", componenent_content);
                                        
            String data = req.toString();
            String responseData = HttpTransactions.post("action_response", data);
            JSONObject myJSON = new JSONObject(responseData);
            ret =  new TransportResult(myJSON);
        }
        catch (Exception e)
        {
            ret =  new TransportResult(null, e);
        }
        return ret;
    }

	public TransportResult postsDelete(String session_token, String... messages_to_delete) {
		TransportResult ret;
		try {
			// The varargs ids become a JSON array in argument order. With no ids, an empty
			// "post_ids" array is still sent.
			JSONObject post_obj = new JSONObject().put("session_token",session_token).put("post_ids", new JSONArray(Arrays.asList(messages_to_delete)));
			String response = HttpTransactions.post("posts_delete",post_obj.toString()); 
			ret = new TransportResult(new JSONObject(response));
		} catch (Exception e) {
			ret = new TransportResult(null, e);
		}
		return ret;
	}
	
	public TransportResult postsUnpin(String session_token, String... messages_to_unpin) {
		TransportResult res;
		try {
			// Same request shape as postsDelete; only the command name differs.
			JSONObject post_obj = new JSONObject().put("session_token",session_token).put("post_ids", new JSONArray(Arrays.asList(messages_to_unpin)));
			String response = HttpTransactions.post("posts_unpin",post_obj.toString()); 
			res = new TransportResult(new JSONObject(response));
		} catch (Exception e) {
			res = new TransportResult(null, e);
		}
		return res;
	}
}
