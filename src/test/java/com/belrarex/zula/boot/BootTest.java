package com.belrarex.zula.boot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belrarex.zula.AppTest;
import com.belrarex.zula.services.BootService;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs the background boot the app asks for and hears what it reports (BootService's broadcast types). */
public abstract class BootTest extends AppTest {
    protected final List<String> bootReports = new CopyOnWriteArrayList<>();

    @Before
    public void listenToBoot() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                bootReports.add(intent.getStringExtra(BootService.ACTIONS_FOR_APP_TYPE_EXTRA));
            }
        }, new IntentFilter(BootService.ACTIONS_FOR_APP), Context.RECEIVER_NOT_EXPORTED);
    }

    /** Starts the service the app asked for last, as the system would; its work runs on its own thread. */
    protected void runBootService() {
        Intent boot = shadowOf(app).getNextStartedService();
        assertEquals(BootService.class.getName(), boot.getComponent().getClassName());
        Robolectric.buildService(BootService.class, boot).create().startCommand(0, 1);
    }

    protected void awaitBootReport(String report) {
        waitUntil(report, () -> bootReports.contains(report));
    }
}
