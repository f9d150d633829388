/*
 * Tests that logging out from the hub's profile page, once confirmed in the dialog, ends the
 * session on the server and removes the user's local data. Before logging out, the test seeds a
 * saved image and a file under the app's files directory, and it notes the cached session token
 * file. Afterwards it checks that LandingActivity starts, the server forgets the session, the user
 * token preference is empty, and all three files are gone.
 */
package com.belrarex.zula.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.DialogInterface;

import com.belrarex.zula.AppTest;
import com.belrarex.zula.FileSystemUtils;
import com.belrarex.zula.Preferences;
import com.belrarex.zula.R;
import com.belrarex.zula.activities.login.LandingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

public class LogoutTest extends AppTest {

    @Test
    public void logoutFromTheProfilePageEndsTheSessionAndWipesTheDevice() throws Exception {
        HubActivity hub = Robolectric.buildActivity(HubActivity.class, registerThroughTheApp()).setup().get();
        // The token is read before logout, so the server's session map can be checked for it once
        // logout has run.
        String session = Preferences.getStringPref(app, "sessionToken", "");
        File cachedSession = new File(app.getCacheDir(), "SessionToken");
        File savedImage = FileSystemUtils.getFileInSavePath("photo.jpg");
        File ownFile = new File(app.getFilesDir(), "recording.amr");
        // Each file gets one byte so it surely exists, which makes its absence afterwards the work
        // of logout.
        Files.write(savedImage.toPath(), new byte[] {1});
        Files.write(ownFile.toPath(), new byte[] {1});

        hub.findViewById(R.id.btnProfileTab).performClick();
        hub.findViewById(R.id.logoutButton).performClick();
        assertEquals(hub.getString(R.string.want_to_logout), dialogMessage());
        // Logout runs only after the positive button of the confirmation dialog is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        nextStarted(LandingActivity.class);
        // The server call runs apart from the screen change, so the test waits for the session to
        // leave the store rather than checking it at once.
        waitUntil("the session to end on the server", () -> !server.getStore().sessions.containsKey(session));
        assertEquals("", Preferences.getStringPref(app, "userToken", ""));
        assertFalse(cachedSession.exists());
        assertFalse(savedImage.exists());
        assertFalse(ownFile.exists());
    }
}
