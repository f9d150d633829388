/*
 * Fetches a page of the group list and returns the transport's JSONObject. The session token is
 * read inside call(), so it is the token current when the task runs. The limit, starting point and
 * support flag are passed unchanged to GroupTransport.groupList.
 */
package com.belrarex.zula.model.fetcher_methods;

import android.content.Context;

import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.server_interface.transport.GroupTransport;
import com.belrarex.zula.model.server_interface.transport.TransportResult;

import org.json.JSONObject;

public class FetchGroupsMethod extends FetcherMethod {
    private final String from;
    private int maxResults;
    private boolean showSupport;

    public FetchGroupsMethod(Context context, int maxResults, String from, boolean showSupport) {
        super(context);
        this.from = from;
        this.maxResults = maxResults;
        this.showSupport = showSupport;
    }

    @Override
    public JSONObject call() throws Exception {
        String sessionToken = Session.getInstance().getToken(context);
        GroupTransport transport = new GroupTransport();
        TransportResult transportResult = transport.groupList(sessionToken, maxResults,from,showSupport);

        return transportResult.getJsonObject();
    }

}
