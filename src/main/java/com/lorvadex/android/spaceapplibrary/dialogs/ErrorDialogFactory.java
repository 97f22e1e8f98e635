package com.lorvadex.android.spaceapplibrary.dialogs;

import android.app.Activity;

import com.lorvadex.android.spaceapplibrary.DeviceInfo;

/**
 * Selects the dialog implementation per target platform
 */
public class ErrorDialogFactory {

    /**
     * Every call builds a new dialog instance.
     */
    public static BaseErrorDialog createPlatformDialog(Activity context) {
        // The match is exact and case-sensitive, and getManufacturer() must not return null here.
        // Every other manufacturer gets ErrorDialog.
        if (DeviceInfo.getManufacturer().equals("Xiaomi")) {
            return new XiaomiErrorDialog(context);
        }

        return new ErrorDialog(context);
    }

    /**
     * Returns a dialog with only the constructor setup and no error content.
     */
    public static BaseErrorDialog createDialog(Activity context) {
        return ErrorDialogFactory.createPlatformDialog(context);
    }

    /**
     * The show* factories only fill in the dialog. Nothing here calls show(), so the caller must
     * display the returned dialog.
     */
    public static BaseErrorDialog showNoInternetError(Activity context) {
        BaseErrorDialog dialog = ErrorDialogFactory.createPlatformDialog(context);
        dialog.showNoInternetError();

        return dialog;
    }

    public static BaseErrorDialog showNoSpacesError(Activity context) {
        BaseErrorDialog dialog = ErrorDialogFactory.createPlatformDialog(context);
        dialog.showNoSpacesError();

        return dialog;
    }

    public static BaseErrorDialog showNoSpacesFallback(Activity context) {
        BaseErrorDialog dialog = ErrorDialogFactory.createPlatformDialog(context);
        dialog.showNoSpacesFallback();

        return dialog;
    }

    public static BaseErrorDialog showSpacesLimitReached(Activity context) {
        BaseErrorDialog dialog = ErrorDialogFactory.createPlatformDialog(context);
        dialog.showSpacesLimitReached();

        return dialog;
    }

    public static BaseErrorDialog showWrongSpace(Activity context) {
        BaseErrorDialog dialog = ErrorDialogFactory.createPlatformDialog(context);
        dialog.showWrongSpace();

        return dialog;
    }

    public static BaseErrorDialog showSpaceNotReady(Activity context) {
        BaseErrorDialog dialog = ErrorDialogFactory.createPlatformDialog(context);
        dialog.showSpaceNotReady();

        return dialog;
    }

    public static BaseErrorDialog showSpaceCreationDisabled(Activity context) {
        BaseErrorDialog dialog = ErrorDialogFactory.createPlatformDialog(context);
        dialog.showSpaceCreationDisabled();

        return dialog;
    }

    public static BaseErrorDialog showTooManySpacesCreating(Activity context) {
        BaseErrorDialog dialog = ErrorDialogFactory.createPlatformDialog(context);
        dialog.showTooManySpacesCreating();

        return dialog;
    }

    public static BaseErrorDialog showUserNotASpace(Activity context) {
        BaseErrorDialog dialog = ErrorDialogFactory.createPlatformDialog(context);
        dialog.showUserNotASpace();

        return dialog;
    }

    public static BaseErrorDialog showInstallInOwnerError(Activity context) {
        BaseErrorDialog dialog = ErrorDialogFactory.createPlatformDialog(context);
        dialog.showInstallInOwnerError();

        return dialog;
    }
}
