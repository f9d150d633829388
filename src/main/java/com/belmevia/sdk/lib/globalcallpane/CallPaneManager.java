/*
 * Singleton that owns the ringback tone player. start creates a RingbackPlayer from the given
 * context on a background thread. startRingback and stopRingback pass through to the player only
 * after that thread has set it, so calls made earlier do nothing.
 */
package com.belmevia.sdk.lib.globalcallpane;

import android.content.Context;

import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

public class CallPaneManager {

    private static CallPaneManager instance = new CallPaneManager();

    private int state = 0;

    /**
     * Set by the background thread that start launches, and null until that thread finishes
     * building the player.
     */
    RingbackPlayer ringbackPlayer;

    private final Queue<CallPaneData> callQueue = new LinkedList<CallPaneData>();

    public boolean start(final Context context) {
        boolean result = true;

        // A null context makes start return false without creating a player; the assert only fails
        // when assertions are enabled.
        if (context == null) {
            assert (false);
            result = false;
        }

        if (result == true) {
            try {
                // Building the player here keeps resource loading and MediaPlayer preparation off
                // the caller's thread.
                final Thread t = new Thread() {
                    @Override
                    public void run() {
                        ringbackPlayer = new RingbackPlayer(context);
                        super.run();
                    }

                };
                t.start();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        return result;

    }

    private CallPaneManager() {
    }

    private final Observer observer = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            CallPaneNotifier.getInstance().deleteObserver(observer);
        }
    };

    public static CallPaneManager getInstance() {
        return instance;
    }


    /**
     * Synchronized so start and stop requests do not interleave on the shared player.
     */
    public synchronized void startRingback() {
        if(ringbackPlayer != null){
            ringbackPlayer.start();
        }
    }

    public synchronized void stopRingback() {
        if(ringbackPlayer != null){
            ringbackPlayer.stop();
        }
    }

}
