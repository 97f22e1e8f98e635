/*
 * Implements the View contract by passing each call to a SpaceProgressDialog built with the given
 * activity; isConsumer hides the dialog's mobile warning. showSwitchingState maps to the dialog's
 * switching layout, while showCreating and showSwitchingLayout do nothing here. No method shown
 * reads the stored presenter.
 */
package com.lorvadex.android.spaceapplibrary.progress;

import android.app.Activity;

/**
 * Adapts SpaceProgressDialog to the View calls made by the presenter.
 */
public class SpaceProgressView implements SpaceCreationContract.View {
    private SpaceProgressDialog dialog;
    private SpaceCreationContract.Presenter presenter;

    public SpaceProgressView(Activity context, boolean isConsumer) {
        dialog = new SpaceProgressDialog(context, isConsumer);
    }

    public SpaceProgressView(Activity context) {
        this(context, false);
    }

    public void setPresenter(SpaceCreationContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void updateProgress(int progress, int max) {
        dialog.updateProgress(progress, max);
    }

    @Override
    public void dismiss() {
        // The guard lets the presenter call dismiss repeatedly, on failure, on a stale user and
        // after completion.
        if (dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    public void show() {
        dialog.show();
    }

    @Override
    public boolean isShowing() {
        return dialog.isShowing();
    }

    @Override
    public void showSwitchingState() {
        dialog.showSwitchingLayout();
    }

    @Override
    public void showCreating() {

    }

    @Override
    public void showSwitchingLayout() {

    }
}
