package com.belrarex.zula.voice.screens.button_handlers;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.belrarex.zula.utils.threading.LooperThread;
import com.belrarex.zula.utils.threading.LooperThreadRegister;

/**
 * A call screen button. A click shows the listener's immediate indication on the UI thread, runs
 * the button's SDK work and then the listener's doOnThread on the looper thread, and finally
 * refreshes the button and calls whenDoneDoOnMain back on the UI thread.
 */
public abstract class ButtonHandler implements View.OnClickListener {

    public interface Listener {
        void immediateIndication(View view);

        void doOnThread(View view);

        void whenDoneDoOnMain(View view);
    }

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private LooperThread looperThread;
    private Listener listener;
    protected View view;

    public ButtonHandler(LooperThread looperThread) {
        this.looperThread = looperThread;
    }

    public ButtonHandler setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Binds the button, shows its current state and returns this as its click listener.
     */
    public View.OnClickListener setView(View view) {
        this.view = view;
        onRefresh();
        return this;
    }

    /**
     * Shows on the bound view the state that the button switches; nothing by default.
     */
    public void onRefresh() {
    }

    /**
     * The button's work, on the looper thread.
     */
    protected abstract void work(View view);

    @Override
    public void onClick(final View clicked) {
        if (listener != null) listener.immediateIndication(clicked);

        // The looper may have been shut down since the screen was built (the voice login ends it).
        if (!LooperThread.isValid(looperThread))
            looperThread = LooperThreadRegister.getInstance().createOrGet(looperThread.getName());

        looperThread.post(new Runnable() {
            @Override
            public void run() {
                work(clicked);
                if (listener != null) listener.doOnThread(clicked);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onRefresh();
                        if (listener != null) listener.whenDoneDoOnMain(clicked);
                    }
                });
            }
        });
    }
}
