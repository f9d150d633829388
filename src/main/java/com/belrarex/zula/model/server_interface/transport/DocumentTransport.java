package com.belrarex.zula.model.server_interface.transport;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates the JSONs and sends the requests to the server the deal with various document interactions
 * @see GenericTransport for more info
 */
public class DocumentTransport { 
	/**
	 * Created once per instance, so every docDetails call on this object goes through the same
	 * GenericTransport.
	 */
	private GenericTransport genericTransport;
	public DocumentTransport(){genericTransport = new GenericTransport();}
	
	/**
	 * Gets the document with the id @param doc_id by sending a doc_details command to the server
	 * @param session_token the session string
	 * @param doc_id the id of the required document
	 * @return a transport result to the server's response
	 */
	public TransportResult docDetails(String session_token, String doc_id){
		JSONObject obj = new JSONObject();
		try {
			obj.put("session_token",session_token).put("doc_id", doc_id);
		} catch (JSONException e) {
			// A JSON build failure returns as a failed result rather than throwing, matching what
			// post() returns on network failure.
			return new TransportResult(null,e);
		}
		return genericTransport.post("doc_details", obj);
	}
	
}
