/*
 * Pairs each user-facing OAuth outcome with a string resource and an info or error kind, and shows
 * it. showMessage drops the call when the context or message is null and otherwise branches on the
 * kind. Each branch logs the text through Timber at a level matching the kind, hides progress on
 * the OAuthManager instance, then shows a long toast through SpaceUtils.
 */
package com.lorvadex.spaces.passwordrecovery.oauth;

import android.content.Context;
import android.widget.Toast;

import com.lorvadex.spaces.R;
import com.lorvadex.spaces.features.SpaceUtils;

import timber.log.Timber;

public final class OAuthToasts {
    public enum OAuthOperation {
        INVALID_OPERATION, ENABLE_PASSWORD_RECOVERY, RECOVER_PASSWORD
    }

    /**
     * Decides the log level (info or error) and whether an exception can be logged with the
     * message.
     */
    public enum ToastType {
        INFO_TOAST, ERROR_TOAST
    }

    /**
     * Each constant carries its string resource id and its kind; getMessageResId and getType
     * expose them to showMessage.
     */
    public enum ToastMessage {
        ERROR_MISSING_SERVICE(R.string.oauth_toast_msg_missing_service, ToastType.ERROR_TOAST),
        ERROR_PASSWORD_RECOVERY_ENABLE(R.string.oauth_toast_msg_password_recovery_error, ToastType.ERROR_TOAST),
        ERROR_PROFILE_FAILURE(R.string.oauth_toast_msg_profile_failure, ToastType.ERROR_TOAST),
        ERROR_PROFILE_PARSE_ERROR(R.string.oauth_toast_msg_profile_parse_error, ToastType.ERROR_TOAST),
        ERROR_RECOVER_INVALID_SPACE(R.string.oauth_toast_msg_recover_invalid_space, ToastType.ERROR_TOAST),
        ERROR_REGISTER_INVALID_SPACE(R.string.oauth_toast_msg_register_invalid_space, ToastType.ERROR_TOAST),
        ERROR_SERVER_RECOVERY_ERROR(R.string.oauth_toast_msg_server_recovery_error, ToastType.ERROR_TOAST),
        ERROR_SPACE_REGISTRATION_INCOMPLETE(R.string.oauth_toast_msg_space_registration_incomplete, ToastType.ERROR_TOAST),
        ERROR_UNEXPECTED_RECOVERY_ERROR(R.string.oauth_toast_msg_unexpected_recovery_error, ToastType.ERROR_TOAST),
        ERROR_UNEXPECTED_RESULTS(R.string.oauth_toast_msg_unexpected_results, ToastType.ERROR_TOAST),
        ERROR_TOKEN_EXCHANGE_ERROR(R.string.oauth_toast_msg_token_exchange_error, ToastType.ERROR_TOAST),
        INFO_DIFFERENT_RECOVERY_ACCOUNT(R.string.oauth_toast_msg_different_recovery_account, ToastType.INFO_TOAST),
        INFO_NETWORK_UNAVAILABLE_ENABLE(R.string.oauth_toast_msg_network_unavailable_enable, ToastType.INFO_TOAST),
        INFO_NETWORK_UNAVAILABLE_RECOVERY(R.string.oauth_toast_msg_network_unavailable_recover, ToastType.INFO_TOAST),
        INFO_PASSWORD_RECOVERY_ENABLED(R.string.oauth_toast_msg_password_recovery_enabled, ToastType.INFO_TOAST),
        INFO_PASSWORD_RECOVERY_NOT_ENABLED(R.string.oauth_toast_msg_password_recovery_not_enabled, ToastType.INFO_TOAST),
        INFO_SPACE_RECOVERY_FAILED(R.string.oauth_toast_msg_space_recovery_failed, ToastType.INFO_TOAST),
        INFO_SPACE_RECOVERY_SUCCESS(R.string.oauth_toast_msg_space_recovery_success, ToastType.INFO_TOAST),
        INFO_AUTHENTICATION_CANCELLED(R.string.oauth_toast_msg_cancelled_request, ToastType.INFO_TOAST),
        /**
         * These two reuse the fragment summary strings and are shown as info toasts, so no
         * exception is logged with them.
         */
        RESULT_PASSWORD_RECOVERY_SUCCESS(R.string.fragment_password_recovery_success_summary, ToastType.INFO_TOAST),
        RESULT_PASSWORD_RECOVERY_FAILURE(R.string.fragment_password_recovery_failure_summary, ToastType.INFO_TOAST),
        ;

        private final int messageResId;
        private final ToastType type;

        ToastMessage(int messageResId, ToastType type) {
            this.messageResId = messageResId;
            this.type = type;
        }

        public int getMessageResId() {
            return messageResId;
        }

        public ToastType getType() {
            return type;
        }

        /**
         * Shows message as Toast in the one of three different implementations based on its type.
         *
         * @param context context to operate in
         * @param message the message to be shown
         * @param e       possible exception to be shown
         */
        public static void showMessage(Context context, ToastMessage message, Exception e) {
            // With a null context or message nothing happens at all: nothing is logged and
            // progress is not hidden.
            if (context == null || message == null) {
                return;
            }
            // The two cases cover every ToastType, so no default branch is needed.
            switch (message.getType()) {
                case INFO_TOAST:
                    showInfoToast(context, message.getMessageResId());
                    break;
                case ERROR_TOAST:
                    // An exception is used only for error toasts; one passed with an info message
                    // is ignored.
                    if (e == null) {
                        showErrorToast(context, message.getMessageResId());
                    } else {
                        showErrorToastWithException(context, message.getMessageResId(), e);

                    }
                    break;
            }
        }

        /**
         * Hiding progress before the toast appears means every shown message also ends any
         * progress indicator, whatever its kind.
         */
        private static void showInfoToast(Context context, int toastMessageResId) {
            String message = context.getString(toastMessageResId);
            Timber.i(message);
            OAuthManager.requireInstance().hideProgress();
            SpaceUtils.showToast(context, message, Toast.LENGTH_LONG, 1);
        }

        /**
         * Same order as the info path: resolve the string, log it, hide progress, then show the
         * toast.
         */
        private static void showErrorToast(Context context, int toastMessageResId) {
            String message = context.getString(toastMessageResId);
            Timber.e(message);
            OAuthManager.requireInstance().hideProgress();
            SpaceUtils.showToast(context, message, Toast.LENGTH_LONG, 1);
        }

        private static void showErrorToastWithException(Context context, int
                toastMessageResId, Exception ex) {
            String message = context.getString(toastMessageResId);
            // Passing the exception to Timber records its stack trace with the message, while the
            // toast shows only the localized text.
            Timber.e(ex, message);
            OAuthManager.requireInstance().hideProgress();
            SpaceUtils.showToast(context, message, Toast.LENGTH_LONG, 1);
        }
    }

}
