package com.belrarex.zula.boot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belrarex.zula.activities.login.LandingActivity;
import com.belrarex.zula.services.BootService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A crash after the boot installed the crash catcher: the report reaches the server and the process still ends. */
public class CrashReportTest extends BootTest {

    @Test
    public void aCrashOnAnAppThreadIsReportedToTheServerAndStillEndsTheProcess() throws Exception {
        // stands for the VM's own handler, which would end the process
        List<Throwable> ended = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler vm = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> ended.add(e));
        try {
            registerThroughTheApp();
            runBootService();
            awaitBootReport(BootService.ACTIONS_FOR_APP_BOOT_COMPLETE);
            // started again in the same process: a second boot
            bootReports.clear();
            Robolectric.buildActivity(LandingActivity.class).setup();
            runBootService();
            awaitBootReport(BootService.ACTIONS_FOR_APP_BOOT_COMPLETE);

            RuntimeException crash = new RuntimeException("Hub exploded");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            waitUntil("a crash report", () -> !server.getLogUploads().isEmpty());
            assertEquals(1, server.getLogUploads().size());
            assertTrue(server.getLogUploads().get(0).contains("Hub exploded"));
            assertEquals(List.of(crash), ended);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(vm);
        }
    }
}
