/*
 * Fakes progress from 0 to MAX_PROGRESS on its own HandlerThread, one tick every TICK_DELAY_MS. It
 * posts each value, and the final completion, to the listener on the main looper. Until
 * accelerate() is called, each tick adds only a fraction of the remaining gap and jumps over a
 * random band. After that, a fixed step brings it to the maximum, where it stops and quits the
 * thread. start() must be called to begin ticking. The tick handler and callers of setProgress and
 * accelerate both write the progress fields.
 */
package com.lorvadex.android.spaceapplibrary.progress;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.util.Random;

/**
 * Simulates a progress, which can be accelerated
 *
 */
public class SimulatedProgress implements ProgressSource {

    /**
     * This is the scale the presenter passes to the view as max, so 1000 shows as 100%.
     */
    public static int MAX_PROGRESS = 1000;
    public static int TICK_DELAY_MS = 10;

    private double progress = 0;
    private boolean accelerated = false;
    private double step = 0;
    private double lowerStage = 0.;
    private double upperStage = 0.;
    public HandlerThread thread = new HandlerThread("SpaceProgressImpl");
    public final Handler handler;

    /**
     * Fires, if finished or progress changed
     * @param listener
     */
    public SimulatedProgress(final ProgressListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Random random = new Random();

        // Random range which the progress skips once it is reached
        lowerStage = random.nextInt((int) (0.2 * MAX_PROGRESS)) + 0.15 * MAX_PROGRESS;
        // nextInt(200) gives 0..199, so lowerStage falls in 150..349 and upperStage in 300..499.
        // If lowerStage is at least upperStage, for example 340 and 310, no value lies between
        // them and nothing is skipped.
        upperStage = random.nextInt((int) (0.2 * MAX_PROGRESS)) + 0.30 * MAX_PROGRESS;

        // getLooper() on a HandlerThread that is not running returns null, so the thread must
        // start before the handler is built.
        thread.start();

        handler = new Handler (thread.getLooper()) {
            @Override
            public void handleMessage (Message msg) {
                switch (msg.what) {
                    case 0:
                        if (!accelerated) {
                            // The normal step is 0.1 × (remaining / 1000): 0.1 at 0 and 0.01 at
                            // 900. The rare step is 15 times that. Both shrink with the gap, so
                            // progress keeps slowing and only the accelerated branch finishes the
                            // run.
                            if (progress > lowerStage && progress < upperStage) {
                                progress = upperStage;
                            } else {
                                if (Math.random() > 0.01)
                                    progress += .1 * ((MAX_PROGRESS - progress) / MAX_PROGRESS);
                                else if (progress < MAX_PROGRESS)
                                    // Occasionally take a larger step
                                    progress += 15* ((MAX_PROGRESS - progress) / MAX_PROGRESS);
                            }
                        } else {
                            // The clamp sets exactly MAX_PROGRESS, which the equality check below
                            // needs in order to report completion.
                            if ((progress+step) < MAX_PROGRESS)
                                progress += step;
                            else
                                progress = MAX_PROGRESS;
                        }

                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // progress is read when the runnable runs on the main thread, so
                                // the listener gets the value current at that moment, not the
                                // value when it was posted.
                                listener.setProgress((int) progress);
                            }
                        });


                        break;
                    default: {
                        break;
                    }
                }

                // Each tick schedules the next one with a new Message. Ticking stops only once
                // progress reaches the maximum.
                if (msg.what == 0 && progress < MAX_PROGRESS) {
                    Message message = new Message();
                    message.what = msg.what;
                    handler.sendMessageDelayed(message, TICK_DELAY_MS);
                } else if (progress == MAX_PROGRESS) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete();
                        }
                    });
                    // Nothing ticks after the maximum, so the thread ends.
                    thread.quitSafely();
                }
            }
        };
    }

    @Override
    public void start() {
        Message message = new Message();
        message.what = 0;
        handler.sendMessage(message);
    }

    /**
     * Switches to a linear step which finishes the remaining progress
     * within 3000 / TICK_DELAY_MS ticks.
     */
    @Override
    public void accelerate() {
        accelerated = true;
        // The step is worked out from the current progress, so the rest takes about 300 ticks
        // (about 3 s). For example, accelerating at 400 gives 600 × 10 / 3000 = 2 per tick.
        step = (MAX_PROGRESS - progress) * (TICK_DELAY_MS / 3000d);
    }

    @Override
    public int getProgress() {
        return (int) progress;
    }

    @Override
    public void setProgress(int progress) {
        this.progress = progress;
    }
}
