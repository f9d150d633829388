/*
 * Turns both mobile and Wi-Fi off in the shadow ConnectivityManager, then taps the chat's call
 * button. It checks that the no-internet toast shows and that no activity starts.
 */
package com.belrarex.zula.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrarex.zula.R;
import com.belrarex.zula.activities.streams.ChatOneOnOneActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Dana taps the chat's call button with no network: the message says so and no call starts. */
public class NoNetworkCallTest extends VoiceTest {

    @Test
    public void withoutANetworkTheCallButtonSaysSo() throws Exception {
        hubIntent = registerThroughTheApp();
        // The Hikers group with Ben gives the people page the single row that openChat waits for.
        hikers(otherUser("Ben Cohen", "ben@example.com"));
        ChatOneOnOneActivity chat = openChat();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Each network type is set to DISCONNECTED, so neither reports a connection when the
        // button is tapped.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI})
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        Thread.sleep(1100);

        chat.findViewById(R.id.btnCall).performClick();
        assertEquals(app.getString(R.string.toast_no_internet), ShadowToast.getTextOfLatestToast());
        // A null next started activity means the call screen was never launched.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
