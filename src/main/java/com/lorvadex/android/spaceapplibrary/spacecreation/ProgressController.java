package com.lorvadex.android.spaceapplibrary.spacecreation;

/**
 * Drives the progress of a space creation that SpaceCreationService shows.
 */
public interface ProgressController {

    /** Told of each new progress value and, once, of the end of the loading; never on the main thread. */
    interface Listener {
        void onProgressChanged(int progress);

        void onLoadingComplete();
    }

    void start();

    /** Ends the loading: the listener's onLoadingComplete follows. */
    void stop();

    void setProgress(int progress);

    /** The creation is over: the progress no longer advances. */
    void showCompleted();

    /** The creation runs: the progress advances. */
    void showInProgress();
}
