/*
 * Fetches one group's details from the server as a JSONObject. The constructor captures the
 * session token, and call() later passes it with the group id to a new GroupTransport.
 */
package com.belrarex.zula.model.fetcher_methods;

import android.content.Context;

import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.server_interface.transport.GroupTransport;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class FetchGroupDetailsMethod extends FetcherMethod implements Callable<JSONObject> {

    String groupId;

    public FetchGroupDetailsMethod(Context context, String groupId) {
        super(context);
        // The token is read once here, so a token that changes between construction and call() is
        // not seen by this fetch.
        sessionId = Session.getInstance().getToken(context);
        this.groupId = groupId;
    }



    @Override
    public JSONObject call() throws Exception {
        GroupTransport userTransport = new GroupTransport();
        return userTransport.groupDetails(sessionId,groupId);
    }
}
