package com.lorvadex.spaces.passwordrecovery;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.passwordrecovery.oauth.OAuthManager;
import com.lorvadex.spaces.passwordrecovery.oauth.OAuthProvider;
import com.lorvadex.spaces.passwordrecovery.oauth.OAuthToasts;
import com.lorvadex.spaces.passwordrecovery.task.OAuthTask;
import com.lorvadex.spaces.network.android.ConnectivityNetworkChecker;

/**
 * An activity which manages recovery data for a certain OAuth authentication
 * or the start of an OAuth recovery.
 */
public class PasswordRecoveryOAuthActivity extends Activity
        implements OAuthTask.Callback {
    /**
     * The activity carries no UI of its own: it starts the OAuth task and closes with a slide
     * animation chosen by how it ended.
     */
    private static final String TAG
            = PasswordRecoveryOAuthActivity.class.getSimpleName();

    private OAuthManager oauthManager;
    /**
     * Kept from onCreate because finish() reads its action to pick the exit animation.
     */
    private Intent intent;

    /**
     * Creates an Intent for this activity.
     * The main OAuth operation is determined by the given action.
     * If the provider type is empty, an IllegalArgumentException
     * will be thrown.
     *
     * @param context The current Context
     * @param action The intent action of the OAuth operation
     * @param providerType The account type of the OAuth provider
     * @param spaceId The current spaceId
     * @return Retrieves an Intent to start this activity.
     */
    public static Intent createIntent(Context context, String action,
            String providerType, int spaceId) {
        // A null or empty provider type is rejected before any intent is built. startOAuthRecovery
        // catches this and reports the recovery as not started.
        if (TextUtils.isEmpty(providerType)) {
            throw new IllegalArgumentException("Invalid provider type");
        }

        Intent intent = new Intent(context, PasswordRecoveryOAuthActivity.class);
        intent.setAction(action);
        // Stores the enum ordinal, not the name, so reordering OAuthOperation changes what readers
        // decode. The operation follows the user creating the intent: user 0 gets
        // RECOVER_PASSWORD, any other user gets ENABLE_PASSWORD_RECOVERY.
        intent.putExtra("com.lorvadex.android.intent.extra.RECOVERY_OPERATION",
                PasswordRecoveryUtils.getRecoveryAction().ordinal());
        intent.putExtra("com.lorvadex.android.intent.extra.OAUTH_PROVIDER_TYPE", providerType);
        intent.putExtra("com.lorvadex.android.intent.extra.SPACE_ID", spaceId);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        oauthManager = OAuthManager.requireInstance();
        intent = getIntent();

        // Without a network no task is started. The owner is told recovery is unavailable, other
        // users that enabling is unavailable.
        if (!new ConnectivityNetworkChecker(oauthManager.getContext()).isConnected()) {
            OAuthToasts.ToastMessage.showMessage(oauthManager.getContext(),
                    UserHandleUtils.isCurrentUserOwner()
                            ? OAuthToasts.ToastMessage.INFO_NETWORK_UNAVAILABLE_RECOVERY
                            : OAuthToasts.ToastMessage.INFO_NETWORK_UNAVAILABLE_ENABLE,
                    null);
            finish();
        } else {
            startOAuthTask();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
    }

    /**
     * Starts the operation for either a new OAuth authentication or the start of a recovery.
     */
    private void startOAuthTask() {
        // Runs on the thread pool so the task is not queued behind other AsyncTasks on the default
        // serial executor.
        new OAuthTask<>().setIntent(getIntent())
                .setCallback(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void finish() {
        super.finish();

        // Any non-empty action other than OAUTH_CANCELLED exits with the forward (left) slide.
        // Cancelled or missing actions slide right, as on a back press.
        String action = intent.getAction();
        if (!TextUtils.isEmpty(action) &&
                !action.equals("com.lorvadex.android.intent.action.OAUTH_CANCELLED")) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super, whose default finish() goes through the override above, so the backward
        // slide is the one that stays.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    }

    @Override
    public void onAuthStarted() {
        oauthManager.startAuthRequest(this);

        // Calls Activity.finish() directly, skipping this class's finish() and its exit animation.
        super.finish();
    }

    @Override
    public void onAuthResult(OAuthProvider provider, int spaceId) {
        oauthManager.handleAuthorizationResponse(getIntent());

        // Closes through Activity.finish() so no exit animation is applied here.
        super.finish();
    }

    @Override
    public void onAuthCancelled() {
        oauthManager.hideProgress();

        OAuthToasts.ToastMessage.showMessage(oauthManager.getContext(),
                OAuthToasts.ToastMessage.INFO_AUTHENTICATION_CANCELLED,
                null);

        // Returns the settings option to the previous page.
        onBackPressed();

        // Closes again directly, without the override's exit animation.
        super.finish();
    }
}
