package com.belrarex.zula.activities.streams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarex.zula.R;
import com.belrarex.zula.activities.HubActivity;
import com.belrarex.zula.activities.composers.ComposePostActivity;
import com.belrarex.zula.server.Store;
import com.belrarex.zula.utils.ClipboardUtils;
import com.belrarex.zula.utils.ui_utils.Notifications;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChatTest extends StreamUser {

    private void omerWrites(String text) throws Exception {
        // Each message gets a distinct cpid built from its text, so two different texts never
        // share one.
        post("post_send", new JSONObject().put("session_token", omersToken()).put("to_id", danasId())
                .put("cpid", "cpid:" + text).put("content", new JSONObject().put("text", text)).toString());
    }

    private String danasId() {
        return server.getStore().userByLogin("dana@example.com").userId;
    }

    /** Omer's row on the hub's people page. */
    private HubActivity hubWithOmer() {
        // The people list is filled asynchronously. The test lets time pass until it is visible
        // and holds exactly one row, Omer.
        HubActivity hub = Robolectric.buildActivity(HubActivity.class, hubIntent).setup().get();
        hub.findViewById(R.id.btnPeopleTab).performClick();
        ListView people = hub.findViewById(R.id.lstPeople);
        waitAsTimePasses("Omer's row", () -> people.getVisibility() == View.VISIBLE && people.getChildCount() == 1);
        return hub;
    }

    @Test
    public void aRowOfThePeoplePageOpensTheThreadWithThatPersonAndDanaWritesToHim() throws Exception {
        signInWithAGroup();
        omerWrites("Are you coming?");
        ListView people = hubWithOmer().findViewById(R.id.lstPeople);
        people.performItemClick(people.getChildAt(0), 0, 0);
        ChatOneOnOneActivity chat = startNext(ChatOneOnOneActivity.class);
        assertEquals("Omer", ((TextView) chat.findViewById(R.id.lblTitle)).getText().toString());
        // Omer's message must be the only row, with some time text between the bars.
        waitUntil("Omer's message", () -> rows(chat, R.id.chatListView).matches("Omer\\|[^|]+\\|Are you coming\\?\n"));

        chat.findViewById(R.id.btnSaySomething).performClick();
        Intent composeIntent = nextStarted(ComposePostActivity.class);
        ComposePostActivity compose = Robolectric.buildActivity(ComposePostActivity.class, composeIntent).setup().get();
        // The poll option is hidden when composing inside a one-on-one chat.
        assertEquals(View.GONE, compose.findViewById(R.id.relAddPoll).getVisibility());
        type(compose, R.id.txtPost, "Yes, at eight");
        compose.findViewById(R.id.btnCreatePost).performClick();
        returnResult(compose, chat, composeIntent);
        // Until the server answers, the new row shows the local "me" label and the sending text in
        // place of a time.
        assertTrue(rows(chat, R.id.chatListView).endsWith(chat.getString(R.string.me) + "|" + chat.getString(R.string.sending) + "|Yes, at eight\n"));

        // The row counts as sent only once its text is still last and no row shows the sending
        // label.
        waitAsTimePasses("the server's copy in the chat", () -> rows(chat, R.id.chatListView).matches("(?s).*\\|Yes, at eight\n")
                && !rows(chat, R.id.chatListView).contains(chat.getString(R.string.sending)));
        // Dana's reply is read with get(1). Omer's message is the only other post this test sends.
        Store.Post sent = server.getStore().posts.get(1);
        assertEquals(omer.userId, sent.toId);
        assertEquals("Yes, at eight", sent.content.get("text").getAsString());
    }

    @Test
    public void aLongPressOnAMessageCopiesItsText() throws Exception {
        signInWithAGroup();
        omerWrites("Are you coming?");
        omerWrites("Bring water");
        ListView people = hubWithOmer().findViewById(R.id.lstPeople);
        people.performItemClick(people.getChildAt(0), 0, 0);
        ChatOneOnOneActivity chat = startNext(ChatOneOnOneActivity.class);
        waitUntil("both messages", () -> rows(chat, R.id.chatListView).matches("Omer\\|[^|]+\\|Are you coming\\?\nOmer\\|[^|]+\\|Bring water\n"));

        ListView messages = chat.findViewById(R.id.chatListView);
        for (int i = 0; i < 2; i++) {
            // A fresh row view is made from the adapter for each message, so the long press acts
            // on that exact message's row.
            View row = messages.getAdapter().getView(i, null, messages);
            row.performLongClick();
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            // "Copy text" must be the first menu item, because item 0 is the one clicked.
            assertEquals("Copy text", menu.getListView().getAdapter().getItem(0).toString());
            shadowOf(menu).clickOnItem(0);
            // The clipboard must now hold exactly the body text shown in that row.
            assertEquals(text(row, R.id.lblBody), ClipboardUtils.getCopiedText(app).toString());
        }
    }

    @Test
    public void aChatNotificationOpensTheChatWithTheContactTheHubKept() throws Exception {
        signInWithAGroup();
        // The hub is opened first so that it holds Omer as a contact before the notification
        // arrives.
        hubWithOmer();
        Notifications.getInstance().postNotification(app, omer.userId, Notifications.MessageType.USER_CHAT, "Omer", "Omer", "Hi", "Hi");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content PendingIntent is unwrapped to the intent a tap would deliver.
        Intent tapped = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();

        ChatOneOnOneActivity chat = Robolectric.buildActivity(ChatOneOnOneActivity.class, tapped).setup().get();
        // The chat must stay open, showing that it found the contact the notification names.
        assertFalse(chat.isFinishing());
        assertEquals("Omer", ((TextView) chat.findViewById(R.id.lblTitle)).getText().toString());
    }
}
