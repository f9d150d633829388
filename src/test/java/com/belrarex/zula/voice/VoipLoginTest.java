package com.belrarex.zula.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belmevia.sdk.pub.common.SCProfile;
import com.belmevia.sdk.pub.facade.SCCoreFacade;

import org.junit.Test;

/** Dana's first boot: the VoIP password from the server, her VoIP account made and logged in, its id told to the server. */
public class VoipLoginTest extends VoiceTest {

    @Test
    public void theBootLogsInToTheVoipServiceAndReportsTheId() {
        registerAndBoot();

        assertNotNull(dana.c2callPassword);
        String voipEmail = dana.userId + "@mail.example";
        assertTrue(SCCoreFacade.instance().checkExistingUser(voipEmail));
        SCProfile profile = SCCoreFacade.instance().getProfile();
        assertEquals(voipEmail, profile.getEmail());
        assertEquals(profile.getId(), dana.c2callId);
        waitUntil("the profile's names", () -> "Levi".equals(SCCoreFacade.instance().getProfile().getLastName()));
        assertEquals("Dana", SCCoreFacade.instance().getProfile().getFirstName());
    }
}
