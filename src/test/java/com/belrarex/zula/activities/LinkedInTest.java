package com.belrarex.zula.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrarex.zula.AppTest;
import com.belrarex.zula.LinkedInLogin;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.invite_screen.InvitationActivity;
import com.belrarex.zula.activities.streams.StreamActivity;
import com.belrarex.zula.server.LinkedInStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

/** Connecting LinkedIn from the invitation screen, through LinkedIn's sign-in page. */
@Config(instrumentedPackages = "com.google.code.linkedinapi.client.oauth", shadows = LinkedInStandIn.Routing.class)
public class LinkedInTest extends AppTest {
    private LinkedInStandIn linkedIn;

    @Before
    public void startLinkedIn() throws Exception {
        linkedIn = new LinkedInStandIn();
        server.setLinkedIn(linkedIn::connectionsOf);
    }

    @After
    public void stopLinkedIn() {
        linkedIn.stop();
    }

    @Test
    public void linkedInIsConnectedFromTheInvitationScreenThroughItsSignInPageAndItsContactsAreListed() throws Exception {
        // Registers the same contacts provider that InviteTest uses, so the invitation screen can
        // read the device's contacts.
        Robolectric.setupContentProvider(InviteTest.Contacts.class, ContactsContract.AUTHORITY);
        linkedIn.addConnection("Noa Bar");
        Intent hubIntent = registerThroughTheApp();
        // Dana is the user registerThroughTheApp signs in, so the group is hers and its tile shows
        // on her hub.
        putGroup("Hikers", server.getStore().userByLogin("dana@example.com"));
        StreamActivity stream = Robolectric.buildActivity(StreamActivity.class, tapTheGroupTile(Robolectric.buildActivity(HubActivity.class, hubIntent).setup().get())).setup().get();
        // The tools stay unusable until the stream has loaded the group's details, and the top
        // drawer button being enabled is taken as the sign that it has.
        waitUntil("the group's details", () -> stream.findViewById(R.id.btnOpenTopDrawer).isEnabled());
        stream.findViewById(R.id.btnToolFeature).performClick();
        InvitationActivity screen = startNext(InvitationActivity.class);

        screen.findViewById(R.id.linkedInServicePicker).performClick();
        // The request intent is kept so the login's result can be handed back to the screen as the
        // answer to that request.
        Intent request = nextStarted(LinkedInLogin.class);
        LinkedInLogin login = Robolectric.buildActivity(LinkedInLogin.class, request).setup().get();
        WebScreenActivity page = startNext(WebScreenActivity.class);
        WebView web = page.findViewById(R.id.web_view);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, linkedIn.approve(page.getIntent().getStringExtra("Url")));
        // Android hands the page's action-less callback broadcast to the receiver whose filter matches its data;
        // Robolectric matches on the action first, so it is delivered here as the platform would.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Only the receiver that filters on the x-oauthflow-linkedin scheme gets the call, and it
        // gets the last broadcast sent, which is the callback.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers())
            if (receiver.getIntentFilter().hasDataScheme("x-oauthflow-linkedin"))
                receiver.getBroadcastReceiver().onReceive(app, sent.get(sent.size() - 1));

        // The sign-in ends off the main thread, so the test waits for LinkedInLogin to finish
        // before reading its result.
        waitUntil("the LinkedIn sign-in to end", login::isFinishing);
        assertEquals("ok", shadowOf(login).getResultIntent().getStringExtra(LinkedInLogin.RESULT_REPLY_EXTRA));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("at-2", Preferences.getStringPref(app, "linkedInToken", ""));
        assertEquals("ats-2", Preferences.getStringPref(app, "linkedInSecret", ""));
        // Robolectric does not return results between activities on its own, so the login's result
        // is fed to the invitation screen as the reply to the original request.
        shadowOf(screen).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        ListView list = screen.findViewById(R.id.inviteNamesList);
        // The contacts arrive in the background after the result, so the test waits until the one
        // added connection is the only row.
        waitUntil("the LinkedIn contacts", () -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Noa Bar", ((TextView) row.findViewById(R.id.userTitle)).getText().toString());
        assertEquals("Invite via LinkedIn", ((TextView) row.findViewById(R.id.userDescription)).getText().toString());
    }
}
