/*
 * Runs the space-creation progress screen. It starts a ProgressSource, which reports back to this
 * class as its listener, passes values on to the View, and keeps the creation flag, user, progress
 * and invite mode in SpaceState so that a rebuilt presenter can resume. startCreation begins a
 * fresh run and start resumes or dismisses based on the stored state. saveProgress must run before
 * teardown so that start can restore the value. On completion it waits two seconds, then either
 * reports ready or cancels.
 */
package com.lorvadex.android.spaceapplibrary.progress;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.UserHandle;

import com.lorvadex.android.spaceapplibrary.SpaceAppLibrary;

public class SpaceCreationPresenter implements SpaceCreationContract.Presenter, ProgressSource.ProgressListener {

    private SpaceCreationContract.View view;
    private ProgressSource progressSource;
    private SpaceCreationContract.Presenter.ReadyListener readyListener;
    private SpaceState state;
    private Handler handler;


    public SpaceCreationPresenter(SpaceCreationContract.View view, SpaceState state, ReadyListener readyListener) {
        this.view = view;
        this.progressSource = SpaceAppLibrary.createProgressSource(this);
        this.readyListener = readyListener;
        this.state = state;
        // new Handler() binds to the looper of the constructing thread, which is where the delayed
        // showCreating runs.
        this.handler = new Handler();
    }

    /**
     * Resumes a running creation, e.g. after an orientation change.
     */
    public void start() {
        // Resumes when creation is running and no space is stored yet, or the stored space still
        // matches.
        if (state.isCreating() && (state.getUser() == null || state.isCurrentUser(state.getUser()))) {
            updateUi();
            progressSource.start();
            // The saved value replaces the simulated one. If nothing was saved it is -1.
            progressSource.setProgress(state.getProgress());

            // Accelerates only when the stored space lacks the "ss_no_space_access" restriction.
            if (state.getUser() != null && state.hasSpaceAccess(state.getUser())) {
                // Space is already accessible, finish faster
                progressSource.accelerate();
            }
        } else if (state.getUser() != null && !state.isCurrentUser(state.getUser())) {
            // Reached when a user is stored but its SpaceInfo is missing, partial or has another
            // serial, whether or not creation was flagged.
            view.dismiss();
            cancelCreation();
        } else if (!state.isCreating()) {
            // This case covers a run that is not flagged as creating and has no stored user, or
            // has a matching one.
            view.dismiss();
        }
    }


    /**
     * Persists the current progress.
     */
    public void saveProgress() {
        // The source returns its progress truncated to int.
        state.setProgress(progressSource.getProgress());
    }


    /**
     * Starts a new space creation and shows its progress.
     */
    public void startCreation() {
        state.setCreating(true);
        // Clearing the user sets the serial to -1, so an earlier space cannot count as current;
        // onUserCreated stores the new one.
        state.setUser(null);

        updateUi();
        progressSource.start();
    }


    /**
     * Marks the space creation as no longer running.
     */
    public void cancelCreation() {
        state.setCreating(false);
    }

    public void onUserCreated(UserHandle userHandle) {
        // Only a non-null handle schedules showCreating after 6 s. The handle is stored either
        // way, and null clears it.
        if (userHandle != null)
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.showCreating();
                }
            }, 6000);

        state.setUser(userHandle);
    }

    public UserHandle getUser() {
        return state.getUser();
    }

    /**
     * Forwards the progress to the view.
     * @param progress
     */
    @Override
    public void setProgress(int progress) {
        view.updateProgress(progress, SimulatedProgress.MAX_PROGRESS);
    }

    public void setIndividualInvite(boolean isIndividualInvite) {
        state.setIndividualInvite(isIndividualInvite);
    }

    /**
     * Finish with maxspeed
     */
    public void finishProgress() {
        // The step comes from the current progress, so the rest finishes in about 3 s.
        progressSource.accelerate();
    }


    public void onFailure() {
        // After the creating flag is cleared, a later start() dismisses instead of resuming.
        view.dismiss();
        cancelCreation();
    }

    /**
     * Finish with delay 2sec!
     */
    @Override
    public void onComplete() {
        // If the view is hidden, completion does nothing and the creating flag stays set.
        if (view.isShowing()) {
            view.showSwitchingState();

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // The wait runs on a background thread, and onPostExecute runs back on the
                        // main thread for the view and listener calls.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // The view is checked again because it may have been dismissed during the
                    // two-second wait.
                    if (view.isShowing()) {
                        view.dismiss();
                        if (state.isCurrentUser(state.getUser()))
                            readyListener.onReady();
                        else
                            cancelCreation();
                    }
                }
            }.execute();
        }
    }

    private void updateUi() {
        // Individual invites keep the creation layout and skip the creating message.
        if (!state.isIndividualInvite()) {
            view.showSwitchingLayout();

            // Change message, if space has correct users
            if (state.getUser() != null && state.isCurrentUser(state.getUser()))
                view.showCreating();
        }

        // The dialog is shown last, after its layout has been chosen.
        view.show();
    }
}
