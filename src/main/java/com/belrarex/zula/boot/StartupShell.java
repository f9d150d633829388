/*
 * Runs the app's boot sequence on a background job each time start is called while idle. A
 * StageTracker runs eight stages in order: the session token stage on the boot thread, the rest
 * submitted as background jobs. It then waits until every stage has counted down before firing the
 * COMPLETED callback. Callers hook in per WaitStage through setCallback, and setStageCompleted
 * releases a stage's barrier with a continue flag. A failed session start fires CATASTROPHE and
 * aborts the run, so later stages and COMPLETED are skipped.
 */
package com.belrarex.zula.boot;

import android.content.Context;
import android.util.Log;

import com.belrarex.zula.activities.notifications.OldNotificationDataModelPatch;
import com.belrarex.zula.boot.old_procedures.OldBootProcedures;
import com.belrarex.zula.constants.Definitions;
import com.belrarex.zula.model.data_keeper.DataKeeper;
import com.belrarex.zula.model.data_keeper.Session;
import com.belrarex.zula.model.fetcher_methods.FetchGroupsMethod;
import com.belrarex.zula.model.fetcher_methods.FetchSessionToken;
import com.belrarex.zula.model.fetcher_methods.FetchUserDetailsMethod;
import com.belrarex.zula.utils.threading.JobManager;
import com.belrarex.zula.voice.c2call_wrapper.C2CallInterface;

import java.util.EnumMap;
import java.util.concurrent.CountDownLatch;

// initiation sequence for Zula app
// user info updated, session token, c2call initialization and notifications catch up
// flags are set to show if user should progresses to main page or if something faltered
public class StartupShell {
    /**
     * Eager singleton whose constructor builds the stage list once, so every boot reuses the same
     * StageTracker.
     */
    private static StartupShell self = new StartupShell();
    private Context context;
    private StageTracker tracker = new StageTracker();
    /**
     * Set by start before the boot job is submitted and cleared when that job ends, even by
     * exception; start does nothing while it is true.
     */
    private boolean busy = false;
    private EnumMap<WaitStage, Barrier> waitStagesRegister = new EnumMap<>(WaitStage.class);

    /**
     * One-shot gate: setStageCompleted releases the single-count latch, and okToContinue blocks
     * until then and returns the stored flag. A second release only overwrites the flag, since the
     * latch is already open.
     */
    private class Barrier {
        CountDownLatch completed = new CountDownLatch(1);
        CallForUser callable;
        boolean continueAfter;

        public Barrier(CallForUser callable) {
            this.callable = callable;
        }

        public boolean okToContinue() {
            try { completed.await(); } catch (InterruptedException ignore) {}
            return continueAfter;
        }
    }

    private StartupShell() {
        populateStageTracker();
    }

    public static StartupShell getInstance() {
        return self;
    }

    //callback must be set before start!!!
    public StartupShell setCallback (WaitStage stage, CallForUser callable) {
        // Replacing an entry creates a fresh, unreleased Barrier, dropping any completion already
        // reported for that stage.
        waitStagesRegister.put(stage, new Barrier(callable));
        return this;
    }

    public StartupShell setStageCompleted (WaitStage stage, boolean continueAfter) {
        Barrier barrier = waitStagesRegister.get(stage);
        if (barrier != null) {
            barrier.continueAfter = continueAfter;
            barrier.completed.countDown();
        }
        return this;
    }

    public StartupShell start(Context context) {
        if (!busy) {
            // Kept until completed() clears it; every stage reads it through
            // StartupShell.this.context.
            this.context = context;
            busy = true;
            JobManager jobManager = new JobManager();
            jobManager.submit(new SessionTokenToBoot());
        }
        return this;
    }

    //add stages
    private void populateStageTracker () {
        tracker
                .add("SessionToken", new SessionStartRunnable(), false)
                .add("login to C2Call", new StartC2Call(), true)
                .add("Call For Forced Update", new CallForForcedUpdateRunnable(), true)
                .add("Request User Info", new RequestUserInfoRunnable(), true)
                .add("Send GCM to server", new SendGcmToBackendRunnable(), true)
                .add("Fetch group list", new LoadGroupList(), true)
                .add("Refresh notifications", new RefreshNotifications(), true)
                .add("GenericStuff", new InitCrashHandler(), true);
    }

    private boolean waitForStage (WaitStage stage) {
        Barrier barrier = waitStagesRegister.get(stage);
        return(barrier == null || barrier.callable == null || barrier.okToContinue());
    }

    //this method belong to the boot thread ONLY
    private void callStageCallback (WaitStage stage) {
        try {
            // A missing Barrier or null callable throws NullPointerException, which is caught, so
            // a stage with no callback is silently skipped; an NPE from inside the callback is
            // swallowed the same way.
            waitStagesRegister.get(stage).callable.call(this);
        } catch (NullPointerException ignored) {}
    }

    private synchronized void catastrophe () {
        callStageCallback(WaitStage.CATASTROPHE);
    }

    //api calls
    private boolean sessionStart() {
        boolean success = false;
        try {
            DataKeeper.getInstance().await(context, "SessionToken", new FetchSessionToken(context), null, false);
            // Success is judged from the session record after the fetch call returns; any
            // exception from either step leaves it false.
            success = Session.getInstance().getSessionRecord().isValid();
        } catch (Exception ignored) {}
        return success;
    }

    private void requestUserInfo() {
        DataKeeper.getInstance()
                .postRefresh(context, "UserDetails", new FetchUserDetailsMethod(context), new OldBootProcedures.OnUserRefreshCompleted(context));
    }

    private void sendGcmToBackend() {
        OldBootProcedures.initGcm(context);
    }

    private void startC2Call() {
        C2CallInterface.getInstance().tryToLogin(context);
    }

    //completion
    private void completed () {
        callStageCallback(WaitStage.COMPLETED);
        // Cleared only after a full boot; a halted boot leaves the old context until the next
        // start replaces it.
        context = null;
    }

    //interface
    public interface CallForUser {
        public void call (StartupShell shell);
    }

    public enum WaitStage {
        LAUNCH_HUB, COMPLETED, FORCED_UPDATE_DIALOGUE, CATASTROPHE
    }

    //runnables
    private class RefreshNotifications implements Runnable {
        @Override
        public void run() {
            OldNotificationDataModelPatch.getInstance().postRefresh(StartupShell.this.context, null, true, null);
        }
    }

    private class LoadGroupList implements Runnable {
        @Override
        public void run() {
            DataKeeper.getInstance().await(StartupShell.this.context,
                    "GroupList",
                    new FetchGroupsMethod(StartupShell.this.context, 200, null, Definitions.features.showSupportZula), null, true);
        }
    }

    private class StartC2Call implements Runnable {
        @Override
        public void run() {
            StartupShell.this.startC2Call();
        }
    }


    private class SendGcmToBackendRunnable implements Runnable {
        @Override
        public void run() {
            StartupShell.this.sendGcmToBackend();
        }
    }

    private class RequestUserInfoRunnable implements Runnable {
        @Override
        public void run() {
            StartupShell.this.requestUserInfo();
        }
    }

    private class CallForForcedUpdateRunnable implements Runnable {
        @Override
        public void run() {
            // This background stage counts as finished only when the callback returns, so
            // awaitFinish holds COMPLETED back until then.
            StartupShell.this.callStageCallback(WaitStage.FORCED_UPDATE_DIALOGUE);
        }
    }

    private class SessionStartRunnable implements Runnable {
        @Override
        public void run() {
            // This stage is not on background, so the exception leaves executeAll on the boot
            // thread and skips every later stage and COMPLETED. It is then logged by
            // SessionTokenToBoot.
            if (!StartupShell.this.sessionStart()) {
                catastrophe();
                throw new RuntimeException("Session start fails");
            }
        }
    }

    private class InitCrashHandler implements Runnable {
        @Override
        public void run() {
            // The new handler chains to whatever default handler was installed before it. One
            // installed by an earlier boot is kept, so a crash is reported once.
            if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionCatcher)) {
                Thread.setDefaultUncaughtExceptionHandler(new ExceptionCatcher(context));
            }
        }
    }

    private class SessionTokenToBoot implements Runnable {
        @Override
        public void run() {
            busy = true;
            try {
                Log.d(Definitions.BOOT_TAG, "Start up shell");
                tracker.executeAll();
                Log.d(Definitions.BOOT_TAG, "Waiting for forced dialogue approval");
                tracker.awaitFinish();
                completed();
                Log.d(Definitions.BOOT_TAG, "Complete");
            } catch (Exception e) {
                Log.e(Definitions.BOOT_TAG, "Boot was halted (" + e.toString() + ")");
            } finally {
                // Reset here so a later start can rerun every stage on the same tracker.
                busy = false;
            }
        }
    }

}
