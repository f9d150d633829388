package com.belrarex.zula.voice;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.belmevia.sdk.pub.common.SCRegistrationData;
import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.HubActivity;
import com.belrarex.zula.activities.streams.ChatOneOnOneActivity;
import com.belrarex.zula.activities.streams.StreamActivity;
import com.belrarex.zula.boot.BootTest;
import com.belrarex.zula.server.Store;
import com.belrarex.zula.voice.screens.CallActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Dana registers through the app and its boot logs her in to the VoIP service; other users are made
 * on the server and on the VoIP service as their own devices would.
 */
public abstract class VoiceTest extends BootTest {
    protected Intent hubIntent;
    protected Store.User dana, ben;

    protected void registerAndBoot() {
        hubIntent = registerThroughTheApp();
        runBootService();
        dana = server.getStore().userByLogin("dana@example.com");
        waitUntil("the VoIP login", () -> dana.c2callId != null);
    }

    /** Signs a user up on the server and on the VoIP service, and returns the server's record with the VoIP id. */
    protected Store.User otherUser(String name, String login) throws Exception {
        post("user_signup", "{\"login_name\":\"" + login + "\",\"password\":\"secret123\",\"real_name\":\"" + name + "\"}");
        Store.User user = server.getStore().userByLogin(login);
        SCRegistrationData data = new SCRegistrationData();
        String voipEmail = user.userId + "@mail.example";
        data.setEmail(voipEmail);
        data.setPassword("other");
        data.setFirstName(name);
        SCCoreFacade.instance().registerNewUser(data);
        SCCoreFacade.instance().addFriend(voipEmail);
        user.c2callId = SCCoreFacade.getFriendByEmail(voipEmail).getId();
        return user;
    }

    /** Dana's other device makes her group Hikers, which the other users have joined; returns it. */
    protected Store.Group hikers(Store.User... others) throws Exception {
        JSONObject request = new JSONObject().put("session_token", Preferences.getStringPref(app, "sessionToken", ""))
                .put("group_name", "Hikers").put("group_properties", new JSONObject());
        Store.Group group = server.getStore().groups.get(post("group_create", request.toString()).getString("group_id"));
        for (Store.User other : others)
            group.members.add(other.userId);
        return group;
    }

    /** Taps the group's tile on the hub; returns its stream once its details are in. */
    protected StreamActivity openStream() {
        HubActivity hub = Robolectric.buildActivity(HubActivity.class, hubIntent).setup().get();
        StreamActivity stream = Robolectric.buildActivity(StreamActivity.class, tapTheGroupTile(hub)).setup().get();
        waitUntil("the group's details", () -> stream.findViewById(R.id.btnOpenTopDrawer).isEnabled());
        return stream;
    }

    /** Taps the person's row on the hub's people page; returns the chat that opens. */
    protected ChatOneOnOneActivity openChat() {
        HubActivity hub = Robolectric.buildActivity(HubActivity.class, hubIntent).setup().get();
        hub.findViewById(R.id.btnPeopleTab).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        AdapterView<?> people = hub.findViewById(R.id.lstPeople);
        waitUntil("the person's row", () -> people.getVisibility() == View.VISIBLE && people.getChildCount() == 1);
        people.performItemClick(people.getChildAt(0), 0, 0);
        return Robolectric.buildActivity(ChatOneOnOneActivity.class, nextStarted(ChatOneOnOneActivity.class)).setup().get();
    }

    /** Builds the call screen from the intent the app sent. */
    /** Dana registers and boots; Ben, another user, calls her: the ringing screen. */
    protected CallActivity benRingsIn() throws Exception {
        registerAndBoot();
        ben = otherUser("Ben Cohen", "ben@example.com");
        SCCoreFacade.instance().ringIn(ben.c2callId, false);
        return callScreen().get();
    }

    protected ActivityController<CallActivity> callScreen() {
        return Robolectric.buildActivity(CallActivity.class, nextStarted(CallActivity.class)).setup();
    }

    protected static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits for the call's end to show, then lets the screen's 2 s pass until it closes (the SDK's thread posts the close
     * just after the status, so it may come in after a first 2 s). */
    protected static void closesAfterShowing(CallActivity screen, int status) {
        waitUntil("the call's end", () -> text(screen, R.id.callPageTitle).equals(screen.getString(status)));
        waitUntil("the screen to close", () -> {
            ShadowLooper.idleMainLooper(CallActivity.MESSAGE_DELAY, TimeUnit.MILLISECONDS);
            return screen.isFinishing();
        });
    }

    /** Taps a call button once it is shown. */
    protected static void tap(android.app.Activity screen, int id) {
        waitUntil("the button", () -> screen.findViewById(id) != null && screen.findViewById(id).isEnabled());
        screen.findViewById(id).performClick();
    }
}
