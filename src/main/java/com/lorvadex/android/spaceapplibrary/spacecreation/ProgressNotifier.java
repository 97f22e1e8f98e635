package com.lorvadex.android.spaceapplibrary.spacecreation;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Advances a creation's progress on its own thread: one percent a tick while the creation runs, up
 * to 95 until its outcome sets the progress. Each change, and the end of the loading, goes to the
 * listener on that thread.
 */
public class ProgressNotifier implements ProgressController {
    static final long TICK_MS = 500;
    private static final int CAP = 95;

    private final Listener listener;
    private final HandlerThread thread = new HandlerThread("ProgressNotifier");
    private Handler handler;
    private int progress;
    private volatile boolean advancing = true;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (advancing && progress < CAP) {
                progress++;
                listener.onProgressChanged(progress);
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    public ProgressNotifier(int initialProgress, Listener listener) {
        this.progress = initialProgress;
        this.listener = listener;
    }

    @Override
    public void start() {
        thread.start();
        handler = new Handler(thread.getLooper());
        handler.postDelayed(tick, TICK_MS);
    }

    @Override
    public void stop() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(tick);
                listener.onLoadingComplete();
                thread.quitSafely();
            }
        });
    }

    @Override
    public void setProgress(final int value) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                progress = value;
                listener.onProgressChanged(value);
            }
        });
    }

    @Override
    public void showCompleted() {
        advancing = false;
    }

    @Override
    public void showInProgress() {
        advancing = true;
    }
}
