/*
 * Runs the app's startup sequence on an IntentService worker thread and reports its stages back to
 * the app as broadcasts. startBoot sends the boot command, and onHandleIntent registers three
 * callbacks on the StartupShell singleton before starting it. Each callback broadcasts one result
 * string. When the shell waits at the forced update stage, a later intent with the
 * clear-to-continue command tells it whether to go on.
 */
package com.belrarex.zula.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belrarex.zula.boot.StartupShell;
import com.belrarex.zula.constants.Definitions;

/**
 * Runs the startup sequence in the background
 * and reports its progress to the app via broadcast
 */
public class BootService extends IntentService {

    /** which command */
    public static final String COMMAND_EXTRA = "com.belrarex.zula.command";

    /** types of possibilities */
    public static final String COMMAND_BOOT_FROM_SESSION = "com.belrarex.zula.command_boot_from_sessions";
    public static final String COMMAND_CLEAR_TO_CONTINUE = "ClearToContinueCommand";

    /** what to return to the app */
    public static final String ACTIONS_FOR_APP = "com.belrarex.zula.actions_for_app";
    public static final String ACTIONS_FOR_APP_TYPE_EXTRA = "Service->App Type";
    public static final String ACTIONS_FOR_APP_BOOT_COMPLETE = "BootComplete";
    public static final String ACTIONS_FOR_APP_FORCED_UPDATE_DIALOGUE = "ForcedUpdateDialogue";
    public static final String CATASTROPHE = "Catastrophe";

    /** whether the boot may continue past the forced update stage */
    public static final String CLEAR_TO_CONTINUE_EXTRA = "ClearToContinueExtra";

    public BootService() {
        // IntentService uses this name for its worker thread.
        super("MiddleWareService");
    }

    public static void startBoot(Context ctx) {
        // Using the application context keeps the started service from holding a reference to the
        // calling component.
        ctx = ctx.getApplicationContext();

        Log.d(Definitions.BOOT_TAG, "Starting service");

        Intent i = new Intent(ctx, BootService.class);
        i.putExtra(COMMAND_EXTRA, COMMAND_BOOT_FROM_SESSION);

        ctx.startService(i);
    }

    @Override
    protected void onHandleIntent(Intent i) {
        String cmd = i.getStringExtra(COMMAND_EXTRA);

        // IntentService handles intents one at a time, so a clear-to-continue intent waits in the
        // queue until earlier intents have been handled.
        if (cmd.equals(COMMAND_BOOT_FROM_SESSION)) {

            // Callbacks are set before start so that any stage reached during start already has
            // its handler.
            StartupShell
                    .getInstance()
                    .setCallback(StartupShell.WaitStage.FORCED_UPDATE_DIALOGUE, new UpdateDialogueHandler())
                    .setCallback(StartupShell.WaitStage.COMPLETED, new BootCompleted())
                    .setCallback(StartupShell.WaitStage.CATASTROPHE, new OnCatastrophe())
                    .start(this);
        }
        else
        if (cmd.equals(COMMAND_CLEAR_TO_CONTINUE)) {
            // A missing extra counts as false, so the stage is completed without permission to
            // continue.
            boolean ctc = i.getBooleanExtra(CLEAR_TO_CONTINUE_EXTRA, false);
            StartupShell.getInstance().setStageCompleted(StartupShell.WaitStage.FORCED_UPDATE_DIALOGUE, ctc);
        }
    }

    private class UpdateDialogueHandler implements StartupShell.CallForUser {

        @Override
        public void call(StartupShell boot) {
            sendBackToApp(ACTIONS_FOR_APP_FORCED_UPDATE_DIALOGUE);
        }
    }

    private class BootCompleted implements StartupShell.CallForUser {

        @Override
        public void call(StartupShell boot) {
            sendBackToApp(ACTIONS_FOR_APP_BOOT_COMPLETE);
        }
    }

    /**
     * Tells the app that the boot hit a fatal internal error
     */
    private class OnCatastrophe implements StartupShell.CallForUser {

        @Override
        public void call(StartupShell boot) {
            sendBackToApp(CATASTROPHE);
        }
    }

    private void sendBackToApp(String what) {
        // Receivers match on the ACTIONS_FOR_APP action and read ACTIONS_FOR_APP_TYPE_EXTRA to
        // tell boot complete, forced update dialogue and catastrophe apart.
        Intent back2App = new Intent(ACTIONS_FOR_APP);
        back2App.putExtra(ACTIONS_FOR_APP_TYPE_EXTRA, what);
        sendBroadcast(back2App);
    }
}
