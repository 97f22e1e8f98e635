package com.lorvadex.android.spaceapplibrary.progress;

public interface ProgressSource {

    void start();
    void setProgress(int progress);
    /**
     * Finishes the remaining progress faster. onComplete follows once the maximum is reached.
     */
    void accelerate();
    int getProgress();


    /**
     * SimulatedProgress posts both callbacks to the main looper.
     */
    interface ProgressListener {

        /**
         *
         * Current progress value
         *
         * @param progress
         */
        void setProgress(int progress);

        /**
         * Callback represents a finish of progress.
         * Progress is ensured to show 100% at time of
         * callback.
         */
        void onComplete();
    }
}
