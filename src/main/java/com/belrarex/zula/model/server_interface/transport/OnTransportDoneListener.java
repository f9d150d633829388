package com.belrarex.zula.model.server_interface.transport;

/**
 * Interface to get the transport done with the transaction of sending a command and getting a transport result 
 */
public interface OnTransportDoneListener {
	/**
	 * The result holds either the server's JSON or the exception the transport caught.
	 */
	void done(TransportResult result);
}
