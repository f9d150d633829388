/*
 * Singleton Observable that holds the current video slave. Replacing the slave under the lock
 * notifies observers. resetVideoSlave disposes of the current slave and installs a new
 * SCVideoSlave. getLock exposes the same monitor, so callers can hold it across several calls.
 */
package com.belmevia.sdk.lib.video.manage;

import android.view.View;

import com.belmevia.lib.androidlog.Ln;
import com.belmevia.sdk.pub.video.IVideoSlave;
import com.belmevia.sdk.pub.video.SCVideoSlave;

import java.lang.ref.WeakReference;
import java.util.Observable;

public final class VideoCallManager extends Observable {

    private static VideoCallManager instance = new VideoCallManager();

    public static VideoCallManager getInstance(){return instance;}

    private VideoCallManager() {
    }

    private WeakReference<View> videoView = new WeakReference<View>(null);

    private IVideoSlave videoSlave;
    private final Object lock = new Object();

    public IVideoSlave resetVideoSlave(){
        Ln.d("fc_tmp", "VideoCallManager.resetVideoSlave()");
        Ln.d("fc_test", "VideoCallManager.resetVideoSlave()");
        synchronized (lock) {
            if(videoSlave != null)
                videoSlave.dispose();

            // Re-enters the lock already held here, which Java monitors allow, and notifies
            // observers because the new instance always differs from the old one.
            setVideoSlave(new SCVideoSlave());
            return videoSlave;
        }
    }

    public final Object getLock(){return lock;}
    public void setVideoSlave(IVideoSlave videoSlave) {
        synchronized (lock) {
            // Compares references, so setting the current slave again sends no notification.
            boolean changed = videoSlave != this.videoSlave;
            this.videoSlave = videoSlave;
            if(changed) {
                setChanged();
                notifyObservers();
            }
        }
    }


    /**
     * Reads without the lock; a caller that needs a stable value holds getLock() around its use.
     */
    public IVideoSlave getVideoSlave() {
        return videoSlave;
    }


}
