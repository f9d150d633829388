/*
 * Callbacks for an asynchronous server send: started first, then finished with the function name,
 * any exception and the reply.
 */
package com.belrarex.zula.model.server_interface;

import org.json.JSONObject;

public interface AsyncSendListener {
    public void started(Object sendObject);
    public void finished(String server_function, Exception exception, JSONObject jsonObject);
}
