/*
 * Checks that search results appear while a query is typed, and that choosing one scrolls the
 * group's stream to that post. Sixty posts are first sent straight to the server, so the one that
 * matches is too old for the stream's first load. The search screen's result then goes back to the
 * stream through returnResult.
 */
package com.belrarex.zula.activities.streams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.belrarex.zula.R;
import com.belrarex.zula.activities.SearchScreenActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchTest extends StreamUser {

    @Test
    public void resultsComeAsDanaTypesAndOneJumpsTheStreamToItsPost() throws Exception {
        signInWithAGroup();
        String token = omersToken();
        // Only post 3 contains the query word; the other posts are numbered notes, and each post
        // gets its own cpid.
        for (int i = 1; i <= 60; i++) {
            String text = i == 3 ? "Boots are by the gate" : "Note " + i;
            post("post_send", new JSONObject().put("session_token", token).put("to_id", group.groupId)
                    .put("cpid", "cpid:" + i).put("content", new JSONObject().put("text", text)).toString());
        }
        StreamActivity stream = openStream();
        waitUntil("the newest posts", () -> rows(stream, R.id.streamListView).contains("|Note 60\n"));
        // Confirms the target post is not among the loaded rows, so finding it later depends on
        // the jump.
        assertTrue(!rows(stream, R.id.streamListView).contains("Boots"));

        stream.findViewById(R.id.btnToolSearch).performClick();
        Intent searchIntent = nextStarted(SearchScreenActivity.class);
        SearchScreenActivity search = Robolectric.buildActivity(SearchScreenActivity.class, searchIntent).setup().get();
        type(search, R.id.txtSearch, "gate");
        ListView results = search.findViewById(R.id.lstPeople);
        // Results arrive only as time advances after typing; the wait ends when exactly one match
        // is listed.
        waitAsTimePasses("the results", () -> results.getAdapter().getCount() == 1);
        assertEquals("Boots are by the gate", text(results.getAdapter().getView(0, null, results), R.id.lblBody));

        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        returnResult(search, stream, searchIntent);
        ListView list = stream.findViewById(R.id.streamListView);
        // Passes once a row between the first and last visible positions ends with the found text;
        // the lines.length bound stops the index from running past the rows() text.
        waitUntil("the stream at the found post", () -> {
            String[] lines = rows(stream, R.id.streamListView).split("\n");
            for (int i = list.getFirstVisiblePosition(); i <= list.getLastVisiblePosition() && i < lines.length; i++)
                if (lines[i].endsWith("|Boots are by the gate"))
                    return true;
            return false;
        });
    }
}
