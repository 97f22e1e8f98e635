package com.lorvadex.android.spaceapplibrary.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Contains the shared Dialog data of the target platforms
 */
public abstract class BaseErrorDialog extends Dialog {

    /**
     * Subclass constructors assign these after setContentView. The base methods assume they refer
     * to the current layout.
     */
    protected TextView titleView;
    protected TextView messageView;
    protected Button cancelButton;
    protected Button continueButton;
    protected View buttonDivider;
    protected FrameLayout centralView;
    /**
     * Used to resolve strings, start intents and finish the host screen.
     */
    protected Activity activity;


    public BaseErrorDialog(Activity context, int theme) {
        super(context, theme);
        this.activity = context;
    }


    /**
     * Set the title text
     *
     * @param stringId a resource id that points to a valid String
     */
    @Override
    public void setTitle(int stringId) {
        // titleView must be set; only setMessage tolerates a missing view.
        titleView.setText(activity.getString(stringId));
    }

    /**
     * Set the message text
     *
     * @param stringId a resource id that points to a valid String
     */
    public void setMessage(int stringId) {
        // A layout without a message view leaves the text unset without an error.
        if (messageView != null) {
            messageView.setText(activity.getString(stringId));
        }
    }

    public void hideCancelAndDivider() {
        // Both views must exist in the layout.
        cancelButton.setVisibility(View.GONE);
        buttonDivider.setVisibility(View.GONE);
    }

    /**
     * Sets the continueButton's onClick method to
     * the given intent.
     *
     * @param intent the intent that should be attached to the continueButton
     * @param dismisses whether the dialog is dismissed before the intent is started
     * @return if an activity resolving the intent was found
     */
    protected boolean bindContinueIntent(final Intent intent, final boolean dismisses) {

        // If nothing resolves, the current click listener stays unchanged and false is returned.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }

        // The flag is added to the caller's Intent object itself.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismisses) {
                    // Dismissing first runs any dismiss listener, such as one that finishes the
                    // activity, before the activity is started.
                    BaseErrorDialog.this.dismiss();
                }
                activity.startActivity(intent);
            }
        });

        return true;
    }

    /**
     * Shows the "no internet" error.
     */
    public abstract void showNoInternetError();

    /**
     * Shows the "no spaces" error.
     */
    public abstract void showNoSpacesError();

    /**
     * Shows the fallback for missing spaces support
     */
    public abstract void showNoSpacesFallback();

    /**
     * Shows the "Space limit reached" error
     */
    public abstract void showSpacesLimitReached();

    /**
     * Shows the "Wrong space" error.
     * <p>
     * The dialog allows the user to switch to the owner space
     */
    public abstract void showWrongSpace();

    /**
     * Shows the "Space is not ready yet" error
     */
    public abstract void showSpaceNotReady();

    /**
     * Shows the "Space creation disabled" error
     */
    public abstract void showSpaceCreationDisabled();

    /**
     * Shows the "Too many spaces currently being created" error
     */
    public abstract void showTooManySpacesCreating();

    /**
     * Shows the "User is not a space" error
     */
    public abstract void showUserNotASpace();

    /**
     * Shows the "Install app in the owner space" error
     */
    public abstract void showInstallInOwnerError();

}
