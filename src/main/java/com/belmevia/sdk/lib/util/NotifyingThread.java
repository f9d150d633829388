/*
 * A thread that runs the subclass's internalRun() and then, even if that method threw, calls an
 * optional ThreadFinishListener with this thread.
 */
package com.belmevia.sdk.lib.util;

public abstract class NotifyingThread extends Thread {

	private ThreadFinishListener _listener;
	private Thread _source;
	
	public NotifyingThread(){
		_source = this;
	}
	
	public NotifyingThread(ThreadFinishListener listener) {
		_source = this;
		_listener = listener;
	}
	
	public void setFinishListener(ThreadFinishListener listener) {
		_listener = listener;
	}
	
    @Override
    public void run() {
        try {
            internalRun();
        } finally {
            if (_listener != null){
            	_listener.onFinished(_source);
            	// Clearing the field means the listener is called at most once and is not kept
            	// after the thread finishes.
            	_listener = null;
            }
        }
    }

    protected abstract void internalRun();
	
}
