package com.belrarex.zula.model.server_interface.transport;

import com.belrarex.zula.utils.HttpTransactions;

import org.json.JSONObject;

/**
 * Class that takes a command string and a JSON object and sends a command to the server via a post request
 * If the server responds with a normal TransportResult than this class is sufficient
 * In case of some custom parameters, type of parsing or other tricks - this class can be extended 
 * to provide additional capabilities
 */
public class GenericTransport {
	
	/**
	 * Uses the default HttpTransactions configuration; call the three-argument form to change
	 * settings such as the timeout.
	 */
	public TransportResult post(String command, JSONObject object){
		return post(command, object, HttpTransactions.getDefaultConfiguration());
	}
	/**
	 * Never throws: network errors and responses that are not a JSON object both come back as a
	 * TransportResult holding the exception.
	 */
	public TransportResult post(String command, JSONObject object, HttpTransactions.Configuration config){
		TransportResult res;
		try {
			String resp = HttpTransactions.post(command, object.toString(), config);
			res = new TransportResult(new JSONObject(resp));
		} catch (Exception e) {
			res = new TransportResult(null,e);
		}
		return res;
	}
}
