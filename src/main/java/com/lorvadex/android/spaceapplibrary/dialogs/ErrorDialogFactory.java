/*
 * Builds error dialogs: createPlatformDialog picks the dialog subclass from the device
 * manufacturer, and each create*Dialog method takes that dialog and runs exactly one show* method
 * to fill in its texts and listeners.
 */
package com.lorvadex.android.spaceapplibrary.dialogs;

import android.app.Activity;

import com.lorvadex.android.spaceapplibrary.DeviceInfo;

/**
 * Selects the dialog implementation per target platform
 */
public class ErrorDialogFactory {

    public static BaseErrorDialog createPlatformDialog(Activity context) {
        // Only an exact, case-sensitive match of the manufacturer string selects the
        // platform-specific subclass; every other value falls through to ErrorDialog. equals is
        // called on the returned value, so getManufacturer must not return null.
        if (DeviceInfo.getManufacturer().equals("Xiaomi")) {
            return new XiaomiErrorDialog(context);
        }

        return new ErrorDialog(context);
    }

    public static BaseErrorDialog createDialog(Activity context) {
        // Returns a dialog whose views are bound but which has no error texts and only the
        // constructor's dismiss-only buttons, for callers that fill it in themselves.
        return ErrorDialogFactory.createPlatformDialog(context);
    }

    /**
     * The create*Dialog factories only fill in the dialog. Nothing here calls show(), so the
     * caller must display the returned dialog.
     */
    public static BaseErrorDialog createNoInternetErrorDialog(Activity context) {
        BaseErrorDialog dialog = ErrorDialogFactory.createPlatformDialog(context);
        dialog.showNoInternetError();

        return dialog;
    }

    /**
     * What happens on dismissal depends on the subclass: the default dialog finishes the host
     * activity, while the platform-specific one installs a dismiss listener that does nothing.
     */
    public static BaseErrorDialog createNoSpacesErrorDialog(Activity context) {
        BaseErrorDialog dialog = ErrorDialogFactory.createPlatformDialog(context);
        dialog.showNoSpacesError();

        return dialog;
    }

    public static BaseErrorDialog createNoSpacesFallbackDialog(Activity context) {
        BaseErrorDialog dialog = ErrorDialogFactory.createPlatformDialog(context);
        dialog.showNoSpacesFallback();

        return dialog;
    }

    public static BaseErrorDialog createSpacesLimitReachedDialog(Activity context) {
        BaseErrorDialog dialog = ErrorDialogFactory.createPlatformDialog(context);
        dialog.showSpacesLimitReached();

        return dialog;
    }

    /**
     * In both subclasses dismissing this dialog finishes the host activity, whichever button the
     * user picks.
     */
    public static BaseErrorDialog createWrongSpaceDialog(Activity context) {
        BaseErrorDialog dialog = ErrorDialogFactory.createPlatformDialog(context);
        dialog.showWrongSpace();

        return dialog;
    }

    public static BaseErrorDialog createSpaceNotReadyDialog(Activity context) {
        BaseErrorDialog dialog = ErrorDialogFactory.createPlatformDialog(context);
        dialog.showSpaceNotReady();

        return dialog;
    }

    public static BaseErrorDialog createSpaceCreationDisabledDialog(Activity context) {
        BaseErrorDialog dialog = ErrorDialogFactory.createPlatformDialog(context);
        dialog.showSpaceCreationDisabled();

        return dialog;
    }

    public static BaseErrorDialog createTooManySpacesCreatingDialog(Activity context) {
        BaseErrorDialog dialog = ErrorDialogFactory.createPlatformDialog(context);
        dialog.showTooManySpacesCreating();

        return dialog;
    }

    public static BaseErrorDialog createUserNotASpaceDialog(Activity context) {
        BaseErrorDialog dialog = ErrorDialogFactory.createPlatformDialog(context);
        dialog.showUserNotASpace();

        return dialog;
    }

    /**
     * Its continue click requests the install for the owner user, dismisses the dialog and
     * recreates the host activity.
     */
    public static BaseErrorDialog createInstallInOwnerErrorDialog(Activity context) {
        BaseErrorDialog dialog = ErrorDialogFactory.createPlatformDialog(context);
        dialog.showInstallInOwnerError();

        return dialog;
    }
}
