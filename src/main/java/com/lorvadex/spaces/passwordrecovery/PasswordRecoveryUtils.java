package com.lorvadex.spaces.passwordrecovery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.lorvadex.android.spaceapplibrary.DeviceInfo;
import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.android.ssm.SystemPropertyUtils;
import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.passwordrecovery.oauth.OAuthProvider;
import com.lorvadex.spaces.passwordrecovery.oauth.OAuthToasts;
import com.lorvadex.spaces.settings.BaseSettingsFragment;
import com.lorvadex.spaces.network.android.ConnectivityNetworkChecker;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordRecoveryUtils {
    private static final String TAG = PasswordRecoveryUtils.class.getSimpleName();

    /**
     * Xiaomi recovery needs both a Xiaomi device and a device that is not restricted.
     */
    public static boolean isXiaomiRecoverySupported() {
        boolean xiaomiDevice = SystemPropertyUtils.isXiaomiDevice();
        boolean restricted = DeviceInfo.isRestricted();
        return xiaomiDevice && !restricted;
    }

    public static String getRecoveryProvider(Context context, int spaceId) {
        // Unset keys read as "", so callers test with isEmpty rather than for null.
        return SpacesManager.SpacesProvider.readSpaceKey(context.getContentResolver(),
                "ssms_password_recovery_provider",
                "", spaceId);
    }

    public static String getRecoveryInfo(Context context, int spaceId) {
        return SpacesManager.SpacesProvider.readSpaceKey(context.getContentResolver(),
                "ssms_password_recovery_info",
                "", spaceId);
    }

    public static boolean isRecoveryActivityAvailable(Context context) {
        // Only resolution is checked, and extras do not affect it, so the current user id here
        // does not change the result.
        Intent intent = createXiaomiRecoveryIntent(UserHandleUtils.getCurrentUserId());
        PackageManager pm = context.getPackageManager();

        // MATCH_DEFAULT_ONLY counts only activities that accept implicit intents with
        // CATEGORY_DEFAULT.
        return pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    /**
     * Creates the Intent for reporting information about the recovery to the remote activity.
     *
     * @param accountOwner The user handle of the space whose password shall be recovered.
     * @return Retrieves an Intent for starting an activity for recovering password.
     */
    private static Intent createXiaomiRecoveryIntent(int accountOwner) {
        Intent intent = new Intent("com.lorvadex.android.intent.action.ACTION_LAUNCH_XIAOMI_PASSWORD_RECOVERY");
        intent.putExtra("com.lorvadex.android.intent.EXTRA_USER_HANDLE", accountOwner);

        return intent;
    }

    /**
     * Starts the recovery process, is dependent of the type of the provider.
     *
     * @param context The current Context where this method has been called.
     * @param provider The OAuth provider that shall to be used.
     * @param spaceId If known this parameter will be used to create an intent (Xiaomi) or
     *                to set the SpaceId in an intent (OAuth).
     * @return True, if the recovery process could be started. False otherwise.
     */
    public static boolean startRecovery(Activity context, OAuthProvider provider, int spaceId) {
        boolean handled = false;

        // Network is checked first. Without it a toast is shown and false is returned with nothing
        // started.
        if (!new ConnectivityNetworkChecker(context).isConnected()) {
            OAuthToasts.ToastMessage.showMessage(context,
                    UserHandleUtils.isCurrentUserOwner()
                            ? OAuthToasts.ToastMessage.INFO_NETWORK_UNAVAILABLE_RECOVERY
                            : OAuthToasts.ToastMessage.INFO_NETWORK_UNAVAILABLE_ENABLE,
                    null);
        } else if (provider.rawConfigResId != -1) {
            // OAuth recovery
            handled = startOAuthRecovery(context, provider, spaceId);
        } else {
            // Providers without a raw config (-1) land here, and only XIAOMI is started; any other
            // such provider returns false.
            handled = startXiaomiRecovery(context, provider, spaceId);
        }

        return handled;
    }

    /**
     * In case of Xiaomi the recovery is done by using a remote Activity.
     */
    private static boolean startXiaomiRecovery(Activity context, OAuthProvider provider,
            int spaceId) {
        boolean handled = false;

        switch (provider) {
            case XIAOMI:
                // The space id is sent as the user handle whose password is recovered.
                Intent intent = createXiaomiRecoveryIntent(spaceId);
                context.startActivity(intent);
                handled = true;
                break;
            default:
                Log.w(TAG, "This provider (" + provider.toString() + ") is not supported.");
                break;
        }

        return handled;
    }

    /**
     * Starts the OAuth recovery of a third party account.
     */
    private static boolean startOAuthRecovery(Activity context, OAuthProvider provider,
            int spaceId) {
        boolean handled = false;
        // An empty account type string makes createIntent throw, and this method then returns
        // false.
        String accountType = context.getString(provider.accountTypeResId);

        try {
            // Starts the OAuth activity
            Intent intent = PasswordRecoveryOAuthActivity.createIntent(
                    context, "com.lorvadex.android.intent.action.OAUTH_START",
                    accountType, spaceId);
            context.startActivity(intent);

            handled = true;
        }  catch (IllegalArgumentException e) {
            Log.w(TAG, "Error creating intent", e);
        }

        return handled;
    }

    /**
     * Starts the PasswordRecoveryFragment.
     */
    public static boolean showRecoveryFragment(BaseSettingsFragment settings) {
        settings.showFragment(PasswordRecoveryFragment.create());

        // Always true once the fragment is shown.
        return true;
    }

    /**
     * Extracts the `userId` from the given json object.
     * It is dependent of the {@link OAuthProvider}
     *
     * @param provider The provider that decides how to extract the `userId`.
     * @param json The response from the  back-end.
     * @return Retrieves the `userId` if one has been found. <code>null</code> otherwise.
     * @throws JSONException if the parsing failed.
     */
    public static String getProviderUserId(OAuthProvider provider, JSONObject json)
            throws JSONException {
        String providerUserId = null;

        // Only GOOGLE is read, from "sub", which getString requires to be present. Every other
        // provider returns null.
        switch (provider) {
            case GOOGLE:
                providerUserId = json.getString("sub");
                break;
        }

        return providerUserId;
    }

    public static OAuthToasts.OAuthOperation getRecoveryAction() {
        // The owner (user 0) recovers a password; any other user enables recovery.
        return UserHandleUtils.getCurrentUserId() != 0
                ? OAuthToasts.OAuthOperation.ENABLE_PASSWORD_RECOVERY
                : OAuthToasts.OAuthOperation.RECOVER_PASSWORD;
    }
}
