/*
 * Fills bottom-anchored, platform-styled error dialogs with the same show* contract as
 * ErrorDialog: the constructor inflates its own layout, binds the shared BaseErrorDialog fields
 * and makes both buttons dismiss. The two no-spaces cases go instead through
 * showXiaomiUpdateDialog, which swaps in a full-height layout and looks up only the continue
 * button again, so the other shared fields still point at the replaced views after that call. For
 * the owner user the continue button launches an intent; for other users it becomes a close button
 * that finishes the activity.
 */
package com.lorvadex.android.spaceapplibrary.dialogs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvadex.android.spaceapplibrary.AppResources;
import com.lorvadex.android.spaceapplibrary.DeviceInfo;
import com.lorvadex.android.spaceapplibrary.SpaceAppLibrary;
import com.lorvadex.android.ssm.UserHandleUtils;

/**
 * Dialog for showing errors on Xiaomi Device
 */
public class XiaomiErrorDialog extends BaseErrorDialog {

    private ImageView imageView;

    public XiaomiErrorDialog(Activity context) {

        super(context, AppResources.Styles.XiaomiDialog);

        setContentView(AppResources.Layout.dialog_xiaomi);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = getWindow();
        layoutParams.copyFrom(window.getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // The combined gravity flags pin the dialog to the bottom edge and centre it horizontally,
        // while the width spans the screen and the height wraps the content.
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        window.setAttributes(layoutParams);

        titleView = findViewById(AppResources.Id.title);
        messageView = findViewById(AppResources.Id.message);
        cancelButton = findViewById(AppResources.Id.cancelButton);
        continueButton = findViewById(AppResources.Id.continueButton);
        buttonDivider = findViewById(AppResources.Id.buttonDivider);
        centralView = findViewById(AppResources.Id.centralView);

        imageView = findViewById(AppResources.Id.imageView);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Both buttons only dismiss by default; show* methods replace the continue listener where
        // the button must do more.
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

        // Dismisses before opening Wi-Fi settings, but only if an activity resolves that action;
        // otherwise the button just dismisses.
        bindContinueIntent(new Intent(Settings.ACTION_WIFI_SETTINGS), true);
    }

    @Override
    public void showNoSpacesError() {
        // Targets a fixed updater activity by component name; the null action leaves the intent
        // without one, so the component alone decides what it resolves to.
        showXiaomiUpdateDialog(AppResources.Strings.error_xiaomi_no_spaces_message,
                AppResources.Strings.error_xiaomi_no_spaces_continue,
                new ComponentName("com.android.updater","com.android.updater.MainActivity"),
                null);
    }

    @Override
    public void showNoSpacesFallback() {
        // With both component and action null, the intent bound inside showXiaomiUpdateDialog
        // names no target; the owner branch below rebinds the continue button to the Spaces URI.
        showXiaomiUpdateDialog(AppResources.Strings.error_spaces_not_enabled_message,
                AppResources.Strings.button_enable,
                null,
                null);

        // Users other than the owner keep the close button from showXiaomiUpdateDialog, which
        // finishes the activity.
        if (UserHandleUtils.isCurrentUserOwner()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(DeviceInfo.SPACES_URI);
            // REORDER_TO_FRONT brings a matching activity already in the task forward instead of
            // starting another; bindContinueIntent also adds NEW_TASK, and true dismisses the
            // dialog first.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            bindContinueIntent(intent, true);
        }

    }


    /**
     * Replaces the dialog content with the full-height update layout and shows errorMessage and
     * buttonText, both string resource ids; componentName and action are each optional and may be
     * null.
     */
    public void showXiaomiUpdateDialog(int errorMessage, int buttonText, ComponentName componentName, String action) {
        setContentView(AppResources.Layout.dialog_xiaomi_update);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        Window window = getWindow();
        layoutParams.copyFrom(window.getAttributes());
        // Only the height changes; width and gravity carry over from the constructor's attributes
        // through copyFrom, so the dialog now fills the screen.
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(layoutParams);

        // The old field points into the replaced layout, so continueButton is looked up again; the
        // message is set on a local view instead of through setMessage.
        continueButton = findViewById(AppResources.Id.continueButton);
        TextView textView = findViewById(AppResources.Id.message);

        continueButton.setText(buttonText);
        textView.setText(errorMessage);


        if(UserHandleUtils.isCurrentUserOwner()) {
            final Intent intent = new Intent();
            if (componentName != null) {
                intent.setComponent(componentName);
            }
            if (action != null) {
                intent.setAction(action);
            }
            // Dismisses before launching; if no activity resolves the built intent, this code sets
            // no listener on the new button.
            bindContinueIntent(intent, true);
        } else{
            // Users other than the owner get a close action in place of the update target.
            continueButton.setText(AppResources.Strings.button_close);
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }

        // Replaces any earlier dismiss listener with one that does nothing.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
            }
        });
    }

    @Override
    public void showSpacesLimitReached() {
        setTitle(AppResources.Strings.error_spaces_limit_title);
        setMessage(AppResources.Strings.error_spaces_limit_message);

        hideCancelAndDivider();

        // Keeps the constructor's dismiss-only listener.
        continueButton.setText(AppResources.Strings.error_spaces_limit_continue);
    }

    @Override
    public void showWrongSpace() {
        setTitle(AppResources.Strings.error_wrong_space_title);
        setMessage(AppResources.Strings.error_xiaomi_wrong_space_message);

        cancelButton.setText(AppResources.Strings.button_later);

        continueButton.setText(AppResources.Strings.button_switch_now);
        // Switches to the owner user, then dismisses; the dismiss listener below finishes the
        // activity, as it also does after the Later button.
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
    public void showSpaceCreationDisabled() {
        setTitle(AppResources.Strings.dialog_title_space_creation_disabled);
        setMessage(AppResources.Strings.dialog_message_space_creation_disabled);

        hideCancelAndDivider();

    }

    @Override
    public void showSpaceNotReady() {
        setTitle(AppResources.Strings.error_space_not_ready_title);
        setMessage(AppResources.Strings.error_space_not_ready_message);

        hideCancelAndDivider();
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
        // Only the message resource differs from ErrorDialog; the title is shared.
        setMessage(AppResources.Strings.error_xiaomi_user_not_a_space_message);

        hideCancelAndDivider();
    }

    @Override
    public void showInstallInOwnerError() {
        setTitle(AppResources.Strings.error_xiaomi_install_app_in_owner_title);
        setMessage(AppResources.Strings.error_xiaomi_install_app_in_owner_message);

        // The continue button replaces its constructor listener; it requests the install,
        // dismisses the dialog and recreates the activity.
        continueButton.setText(AppResources.Strings.error_xiaomi_install_app_in_owner_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpaceAppLibrary.getInstance(activity).installPackageForUser("com.lorvadex.spaces", true, UserHandleUtils.getOwnerHandle());
                dismiss();
                activity.recreate();
            }
        });
    }

}
