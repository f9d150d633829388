package com.belrarex.zula.activities.streams;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarex.zula.AppTest;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.HubActivity;
import com.belrarex.zula.model.server_interface.retrying_sender.SenderQueue;
import com.belrarex.zula.server.Store;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Dana, signed in through the app, in her group "Hikers" with Omer; she opens its stream from the hub. */
abstract class StreamUser extends AppTest {
    protected Intent hubIntent;
    protected Store.Group group;
    protected Store.User omer;

    /** Each test has a new application while the app's singletons live on: the sender queue would keep the
     * context (and so the stored session) of the first test that sent a post. */
    @Before
    public void senderQueueOfThisApplication() throws Exception {
        Field context = SenderQueue.class.getDeclaredField("context");
        context.setAccessible(true);
        context.set(SenderQueue.getInstance(), null);
    }

    protected void signInWithAGroup() throws Exception {
        hubIntent = registerThroughTheApp();
        JSONObject request = new JSONObject().put("session_token", Preferences.getStringPref(app, "sessionToken", ""))
                .put("group_name", "Hikers").put("group_properties", new JSONObject());
        group = server.getStore().groups.get(post("group_create", request.toString()).getString("group_id"));
        post("user_signup", "{\"login_name\":\"omer@example.com\",\"password\":\"secret123\",\"real_name\":\"Omer\"}");
        omer = server.getStore().userByLogin("omer@example.com");
        group.members.add(omer.userId);
    }

    /** Omer's token, from a session he starts on his own device. */
    protected String omersToken() throws Exception {
        return post("session_start", "{\"user\":{\"token\":\"" + omer.token + "\"}}").getString("session_token");
    }

    protected StreamActivity openStream() {
        HubActivity hub = Robolectric.buildActivity(HubActivity.class, hubIntent).setup().get();
        return Robolectric.buildActivity(StreamActivity.class, tapTheGroupTile(hub)).setup().get();
    }

    /** The texts of a list's row views: sender, time and body of each. */
    protected static String rows(Activity screen, int listId) {
        ListView list = screen.findViewById(listId);
        StringBuilder out = new StringBuilder();
        if (list.getAdapter() == null)
            return "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.append(text(row, R.id.lblSenderName)).append('|').append(text(row, R.id.lblPostDate)).append('|')
                    .append(text(row, R.id.lblBody)).append('\n');
        }
        return out.toString();
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected File photoFile() throws Exception {
        File photo = new File(app.getCacheDir(), "hill.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return photo;
    }

    /** As waitUntil, while the app's clock moves on too, so its delayed steps (refresh after a send) run. */
    protected static void waitAsTimePasses(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /** Hands the screen's result back to the screen that started it, as Android does when it finishes. */
    protected static void returnResult(Activity from, Activity to, Intent startedWith) {
        shadowOf(to).receiveResult(startedWith, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }
}
