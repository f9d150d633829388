/*
 * Robolectric tests on the AppTest setup. They check that a connectivity broadcast moves
 * NetworkState with the mobile network, that a package-replaced broadcast removes a stored push
 * registration id, and that CacheMaintenance wipes the save path once when no cache scheme is
 * recorded and afterwards records "1.0".
 */
package com.belrarex.zula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.belrarex.zula.boot.old_procedures.OldBootProcedures;
import com.belrarex.zula.broadcast_receivers.NetworkState;
import com.belrarex.zula.model.caches.CacheMaintenance;
import com.belrarex.zula.services.BootService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

/** What the system's broadcasts make the app do in the background, and the caches' upkeep. */
public class BackgroundReceiversTest extends AppTest {

    /**
     * Sets the shadow ConnectivityManager's mobile entry to the given state, with the
     * DetailedState of the same name. It then sends the connectivity broadcast and idles the main
     * looper, so the receiver has run before the caller asserts.
     */
    private void setMobile(NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_MOBILE, 0, true, state));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theConnectionStateFollowsTheNetworkAndAnUpdateDropsTheOldPushId() {
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // With Wi-Fi off, only the mobile network decides; connected, disconnected, connected
        // checks both transitions.
        setMobile(NetworkInfo.State.CONNECTED);
        assertTrue(NetworkState.isConnected(app));
        setMobile(NetworkInfo.State.DISCONNECTED);
        assertFalse(NetworkState.isConnected(app));
        setMobile(NetworkInfo.State.CONNECTED);
        assertTrue(NetworkState.isConnected(app));

        // the push id an earlier version got, where the boot keeps it
        SharedPreferences gcm = OldBootProcedures.getGCMPreferences(Robolectric.setupService(BootService.class));
        // commit writes synchronously, so the id is stored before the broadcast arrives.
        gcm.edit().putString("registration_id3", "old-push-id").commit();
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        // The receiver runs on the main looper, so idling it delivers the broadcast; a null result
        // means the key was removed.
        ShadowLooper.idleMainLooper();
        assertNull(gcm.getString("registration_id3", null));
    }

    @Test
    public void aCacheOfAnOlderSchemeIsClearedOnceAndMarked() throws Exception {
        CacheMaintenance maintenance = new CacheMaintenance();
        File saved = FileSystemUtils.getFileInSavePath("old.jpg");
        Files.write(saved.toPath(), new byte[] {1});

        // A fresh app has no scheme recorded, so the first check deletes the saved file and stores
        // "1.0".
        assertEquals("None", maintenance.getCacheSchemeVersion(app));
        assertTrue(maintenance.checkCacheVersion(app));
        assertFalse(saved.exists());
        assertEquals("1.0", maintenance.getCacheSchemeVersion(app));

        // With "1.0" recorded, a second check still returns true but leaves a new file in place,
        // showing the wipe happens once.
        Files.write(saved.toPath(), new byte[] {1});
        assertTrue(maintenance.checkCacheVersion(app));
        assertTrue(saved.exists());
    }
}
