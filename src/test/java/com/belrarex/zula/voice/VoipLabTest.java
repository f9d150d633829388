/*
 * Turns the lab feature on and opens the privileged menu from the profile tab. It runs two items
 * from that menu. The beacon must reach only the sample friend, and the friend-list refresh must
 * log both VoIP friends in its callback.
 */
package com.belrarex.zula.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belmevia.sdk.pub.facade.SCCoreFacade;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.HubActivity;
import com.belrarex.zula.activities.LabMenuTest;
import com.belrarex.zula.activities.PrivilegedMenuActivity;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.server.Store;
import com.belrarex.zula.voice.c2call_wrapper.C2CallStateMachine;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;

/** The lab menu's VoIP items: the beacon to the test friends, and the VoIP service's friend list. */
public class VoipLabTest extends VoiceTest {

    /**
     * labEnabled is a static flag that outlives the test, so it is switched off after each test.
     */
    @After
    public void labOff() {
        Definitions.DebugFeatures.labEnabled = false;
    }

    @Test
    public void theBeaconReachesOnlyTheSampleFriendsAndTheFriendListComesBackFromTheVoipService() throws Exception {
        // This is set before the hub is built, since the lab button is tapped on that hub.
        Definitions.DebugFeatures.labEnabled = true;
        registerAndBoot();
        Store.User sample = otherUser("Sampleperson Two", "sample@example.com");
        ben = otherUser("Ben Cohen", "ben@example.com");
        // Both users join Hikers, so group membership alone does not decide who gets the beacon.
        hikers(sample, ben);
        HubActivity hub = Robolectric.buildActivity(HubActivity.class, hubIntent).setup().get();
        hub.findViewById(R.id.btnProfileTab).performClick();
        hub.findViewById(R.id.labButton).performClick();
        PrivilegedMenuActivity menu = startNext(PrivilegedMenuActivity.class);

        LabMenuTest.tap(menu, "Send beacon to C2C messaging");
        // The sample user's received messages are polled until non-empty, then must hold exactly
        // one, test1234.
        waitUntil("the beacon", () -> !SCCoreFacade.instance().receivedMessages(sample.c2callId).isEmpty());
        assertEquals(Collections.singletonList("test1234"), SCCoreFacade.instance().receivedMessages(sample.c2callId));
        assertTrue(SCCoreFacade.instance().receivedMessages(ben.c2callId).isEmpty());

        LabMenuTest.tap(menu, "Call C2Call refresh database");
        // reduce returns b at each step, so it keeps the last onUpdateFriends message logged, or
        // an empty string if none was logged.
        String friends = ShadowLog.getLogsForTag(C2CallStateMachine.C_2_CALL_CALLBACKS_LOG_TAG).stream()
                .map(log -> log.msg).filter(msg -> msg.startsWith("onUpdateFriends")).reduce("", (a, b) -> b);
        // The logged friend list is passed as the assertion message, so a failure shows what was
        // logged.
        assertTrue(friends, friends.contains("friend: Sampleperson Two ID: " + sample.c2callId)
                && friends.contains("friend: Ben Cohen ID: " + ben.c2callId));
    }
}
