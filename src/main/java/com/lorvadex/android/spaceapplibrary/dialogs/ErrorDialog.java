/*
 * Fills a default-styled error dialog for each space-related failure. The constructor inflates the
 * layout, sizes the window and binds the shared view fields from BaseErrorDialog, and each show*
 * override then sets titles, messages, button texts and listeners on those fields. Some overrides
 * replace the constructor's dismiss-only continue listener or add a dismiss listener that finishes
 * the host activity, and the last listener set is the one that runs.
 */
package com.lorvadex.android.spaceapplibrary.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvadex.android.spaceapplibrary.AppResources;
import com.lorvadex.android.spaceapplibrary.SpaceAppLibrary;
import com.lorvadex.android.ssm.UserHandleUtils;

/**
 * Dialog for showing errors
 */
public class ErrorDialog extends BaseErrorDialog {

    public ErrorDialog(final Activity context) {
        super(context, AppResources.Styles.DefaultDialog);

        // setContentView must come before the findViewById lookups below, which search this
        // layout.
        setContentView(AppResources.Layout.dialog_default);

        // Copying the current window attributes keeps every other setting; only width, height and
        // gravity change, so the dialog spans the screen width, grows with its content and is
        // centred horizontally.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        window.setAttributes(layoutParams);

        // These lookups fill the protected fields used by BaseErrorDialog's helpers; setTitle and
        // hideCancelAndDivider have no null check, so every one of these ids must exist in the
        // layout.
        titleView = findViewById(AppResources.Id.title);
        messageView = findViewById(AppResources.Id.message);
        cancelButton = findViewById(AppResources.Id.cancelButton);
        continueButton = findViewById(AppResources.Id.continueButton);
        buttonDivider = findViewById(AppResources.Id.buttonDivider);
        centralView = findViewById(AppResources.Id.centralView);

        // Both buttons only dismiss by default; the cancel listener is never replaced, while
        // several show* methods replace the continue one.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    @Override
    public void showNoInternetError() {
        setTitle(AppResources.Strings.error_no_internet_title);
        setMessage(AppResources.Strings.error_no_internet_message);
        hideCancelAndDivider();
        continueButton.setText(AppResources.Strings.error_no_internet_continue);

        // The continue listener is replaced only if some activity resolves the Wi-Fi settings
        // action; true dismisses the dialog before settings open, and otherwise the button keeps
        // its plain dismiss.
        bindContinueIntent(new Intent(Settings.ACTION_WIFI_SETTINGS), true);
    }


    @Override
    public void showNoSpacesError() {
        setTitle(AppResources.Strings.error_no_spaces_title);
        setMessage(AppResources.Strings.error_no_spaces_message);

        continueButton.setText(AppResources.Strings.error_no_spaces_continue);
        // The URL comes from a string resource; false keeps the dialog open while the viewer
        // starts, so this click does not trigger the finishing dismiss listener.
        bindContinueIntent(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(activity.getString(AppResources.Strings.website_secure_spaces))),
                false);

        hideCancelAndDivider();

        // Any later dismissal, by back press or by the constructor's listener when no viewer
        // resolved the URL, finishes the host activity.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                activity.finish();
            }
        });

    }

    @Override
    public void showNoSpacesFallback() {
        // Reuses the no-spaces texts, website button and finishing dismiss listener.
        showNoSpacesError();
    }


    @Override
    public void showSpacesLimitReached() {
        setTitle(AppResources.Strings.error_spaces_limit_title);
        setMessage(AppResources.Strings.error_spaces_limit_message);

        hideCancelAndDivider();

        // The continue button keeps the constructor's listener, so it only dismisses.
        continueButton.setText(AppResources.Strings.error_spaces_limit_continue);
    }

    @Override
    public void showWrongSpace() {
        setTitle(AppResources.Strings.error_wrong_space_title);
        setMessage(AppResources.Strings.error_wrong_space_message);

        cancelButton.setText(AppResources.Strings.button_later);

        continueButton.setText(AppResources.Strings.button_switch_now);
        // Switches to the owner user before dismissing; the dismiss listener below then finishes
        // the activity, and the Later button reaches the same finish through its own dismiss.
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpaceAppLibrary.getInstance(activity).switchToUser(UserHandleUtils.getOwnerHandle());
                dismiss();
            }
        });


        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                activity.finish();
            }
        });
    }

    @Override
    public void showSpaceNotReady() {
        setTitle(AppResources.Strings.error_space_not_ready_title);
        setMessage(AppResources.Strings.error_space_not_ready_message);

        // The continue button keeps the layout's text and the constructor's dismiss-only listener.
        hideCancelAndDivider();
    }

    @Override
    public void showSpaceCreationDisabled() {
        setTitle(AppResources.Strings.dialog_title_space_creation_disabled);
        setMessage(AppResources.Strings.dialog_message_space_creation_disabled);

        hideCancelAndDivider();

        // A tap outside the window now cancels the dialog, which also dismisses it.
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void showTooManySpacesCreating() {
        setTitle(AppResources.Strings.dialog_title_too_many_spaces_creating);
        setMessage(AppResources.Strings.error_too_many_spaces_creating_message);

        hideCancelAndDivider();
    }

    @Override
    public void showUserNotASpace() {
        setTitle(AppResources.Strings.error_user_not_a_space_title);
        setMessage(AppResources.Strings.error_user_not_a_space_message);

        hideCancelAndDivider();
    }

    @Override
    public void showInstallInOwnerError() {
        setTitle(AppResources.Strings.error_install_app_in_owner_title);
        setMessage(AppResources.Strings.error_install_app_in_owner_message);

        continueButton.setText(AppResources.Strings.error_install_app_in_owner_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed, so that it does not outlive the activity, which is
                // recreated after the install request.
                SpaceAppLibrary.getInstance(activity).installPackageForUser("com.lorvadex.spaces", true, UserHandleUtils.getOwnerHandle());
                dismiss();
                activity.recreate();
            }
        });
    }

}
