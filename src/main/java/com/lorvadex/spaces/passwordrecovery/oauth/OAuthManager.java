package com.lorvadex.spaces.passwordrecovery.oauth;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.os.UserManager;
import android.support.customtabs.CustomTabsIntent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.lorvadex.android.ssm.SpaceManager;
import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.SpacesFactory;
import com.lorvadex.spaces.passwordrecovery.PasswordRecoveryOAuthActivity;
import com.lorvadex.spaces.passwordrecovery.PasswordRecoveryResultFragment;
import com.lorvadex.spaces.passwordrecovery.PasswordRecoveryUtils;
import com.lorvadex.spaces.passwordrecovery.oauth.OAuthToasts.ToastMessage;
import com.lorvadex.spaces.passwordrecovery.task.RecoverSpaceTask;
import com.lorvadex.spaces.passwordrecovery.task.UserInfoTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.AuthorizationServiceDiscovery;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.RegistrationRequest;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.AnyBrowserMatcher;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

/**
 * This class manages the OAuth functionality for password recovery/authentication.
 */
public class OAuthManager implements AuthorizationService.TokenResponseCallback,
        AuthorizationService.RegistrationResponseCallback,
        AuthorizationServiceConfiguration.RetrieveConfigurationCallback {

    private static final String logTag = OAuthManager.class.getSimpleName();
    /**
     * Holds the single instance weakly, so it can be garbage-collected once no caller keeps it,
     * after which getInstance builds a new one; the initial empty reference lets
     * instance.get().get() return null instead of throwing on the first call.
     */
    private static final AtomicReference<WeakReference<OAuthManager>> instance = new AtomicReference<>(new WeakReference<OAuthManager>(null));

    /**
     * Filled once by the constructor with an entry for every provider; a provider without a raw
     * configuration resource maps to null.
     */
    private final AtomicReference<HashMap<OAuthProvider, OAuthConfiguration>> configurations = new AtomicReference<>();
    private final AtomicReference<SpaceManager> spaceManager = new AtomicReference<>();
    private final AtomicReference<RecoveryReceiver> receiver = new AtomicReference<>();
    private final AtomicReference<JSONObject> userInfo = new AtomicReference<>();
    private final AtomicReference<Exception> authException = new AtomicReference<>();
    /**
     * The request and custom tab are built by prepareAuthorization and cleared by
     * rebuildAuthService, so neither outlives the service and configuration it was made for.
     */
    private final AtomicReference<AuthorizationRequest> authRequest = new AtomicReference<>();
    private final AtomicReference<CustomTabsIntent> customTabsIntent = new AtomicReference<>();
    private final AtomicReference<String> clientId = new AtomicReference<>();

    /**
     * Monitor shared by both await methods and notifyWaiters; both ready flags and authException
     * are the conditions rechecked under it.
     */
    private final Object lock = new Object();

    private OAuthStateManager authStateManager;
    private OAuthConfiguration configuration;
    private AuthorizationService authService;
    private ProgressDialog progressDialog;

    private WeakReference<Context> contextRef = new WeakReference<>(null);

    private PasswordRecoveryResultFragment.ResultListener listener;
    private OAuthProvider provider;
    /**
     * Both flags are only ever set to true in this class, so once a configuration or client is
     * ready the matching await returns at once for the rest of this instance's life.
     */
    private boolean configurationReady = false;
    private boolean clientReady = false;
    /**
     * Set by selectProvider; the receiver treats 0 as no space selected and then ignores
     * SPACE_RECOVERED broadcasts.
     */
    private int spaceId;

    /**
     * Both registered filters deliver to this one object: SPACE_RECOVERED reports a finished
     * recovery, OAUTH_PERFORM_OPERATION runs an operation, and any other action, including
     * OAUTH_ENABLE_RESULT, falls to the empty default branch.
     */
    final class RecoveryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.lorvadex.android.intent.action.SPACE_RECOVERED":
                    if (spaceId != 0) {
                        // A missing EXTRA_SUCCESS counts as a failed recovery.
                        boolean result = intent.getBooleanExtra("com.lorvadex.android.intent.EXTRA_SUCCESS", false);
                        OAuthToasts.ToastMessage.showMessage(getContext(),
                                result ? OAuthToasts.ToastMessage.INFO_SPACE_RECOVERY_SUCCESS
                                        : OAuthToasts.ToastMessage.INFO_SPACE_RECOVERY_FAILED,
                                null);
                        if (result) {
                            final UserHandle userHandle = UserHandleUtils.getUserHandle(spaceId);
                            // The switch runs on the main thread two seconds after the broadcast,
                            // while the result toast is showing.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    spaceManager.get().switchToSpace(userHandle);
                                }
                            }, 2000);
                        }

                        // requireInstance throws when the weakly held instance has already been
                        // collected; that exception is swallowed so the receiver itself never
                        // fails here.
                        try {
                            OAuthManager.requireInstance().hideProgress();
                        } catch (Exception ignored) {
                        }
                    }
                    break;

                case "com.lorvadex.android.intent.action.OAUTH_PERFORM_OPERATION":
                    handleOperation(intent);
                    break;

                default:
            }
        }

        private void handleOperation(Intent intent) {
            String authToken = intent.getStringExtra("com.lorvadex.android.intent.extra.OAUTH_TOKEN");
            String userId = intent.getStringExtra("com.lorvadex.android.intent.extra.PROFILE_USER_ID");
            // The extra holds an enum ordinal; without it, INVALID_OPERATION's ordinal is used,
            // which matches neither case below, so the intent does nothing.
            OAuthToasts.OAuthOperation operation = OAuthToasts.OAuthOperation.values()[
                intent.getIntExtra("com.lorvadex.android.intent.extra.RECOVERY_OPERATION",
                    OAuthToasts.OAuthOperation.INVALID_OPERATION.ordinal())];

            // Only the two operations below act; every other value is ignored without a message.
            switch (operation) {
                case ENABLE_PASSWORD_RECOVERY:
                    enablePasswordRecovery(authToken, userId);
                    break;
                case RECOVER_PASSWORD:
                    recoverPassword(authToken, userId);
                    break;
            }
        }
    }

    /**
     * Serialised by Gson and stored in the space's ssms_password_recovery_info key by
     * enablePasswordRecovery, then read back by recoverPassword; a user id of 12345 is stored as
     * {"a":"12345"}.
     */
    private static final class UserIdHolder {
        // The field name is the key in the stored JSON.
        String a;

        String getUserId() {
            return a;
        }

        void setUserId(String userId) {
            this.a = userId;
        }

        @Override
        public String toString() {
            // A null or empty id prints as "n/a", e.g. "UserIdHolder [userId=n/a]".
            return  new StringBuilder()
                    .append(getClass().getSimpleName())
                    .append(" [")
                    .append("userId=").append(!TextUtils.isEmpty(a) ? a : "n/a")
                    .append("]").toString();
        }
    }

    // PRIVATE

    private OAuthManager(Context context) {
        // The context must be stored first, because initConfigurations and
        // registerRecoveryReceiver both read it through getContext.
        contextRef = new WeakReference<>(context);
        spaceManager.set(SpacesFactory.getSpaceManager(context));
        authStateManager = OAuthStateManager.getInstance();
        initConfigurations();
        registerRecoveryReceiver();
    }

    // PUBLIC STATIC
    public static OAuthManager getInstance(Context context) {
        // An existing live instance is reused, and in that case the context argument is ignored.
        OAuthManager manager = instance.get().get();
        if (manager == null) {
            Log.d(logTag, "New instance of OAuthManager created");
            manager = new OAuthManager(context);
            instance.set(new WeakReference<>(manager));
        }

        // Registration is skipped when the receiver already exists, so this call only has an
        // effect after destroy unregistered it.
        manager.registerRecoveryReceiver();
        return manager;
    }

    /**
     * Unlike getInstance, this never creates an instance and throws when none is alive; it also
     * re-registers the receiver after a destroy.
     */
    public static OAuthManager requireInstance() {
        OAuthManager manager = instance.get().get();
        if (manager == null) throw new NullPointerException("OAuthManager not yet instantiated");
        manager.registerRecoveryReceiver();
        return manager;
    }

    //region OPENID AUTH

    public void awaitConfiguration() {
        // Blocks the caller until a configuration is ready or an error has been recorded; an
        // interrupt is only logged and the loop keeps waiting. Because the flag is checked before
        // waiting, the synchronous branches of initializeConfiguration, which don't notify, still
        // let later callers return at once.
        synchronized (lock) {
            while (!configurationReady && getAuthException() == null) {
                try {
                    Log.d(logTag, "Waiting for configuration...");
                    lock.wait();
                } catch (InterruptedException e) {
                    Log.i(logTag, "Interrupted while waiting for configuration.");
                }
            }
        }
    }

    /**
     * Same pattern as awaitConfiguration, waiting on clientReady instead; a recorded error from
     * discovery or registration also ends the wait.
     */
    public void awaitClientInitialization() {
        synchronized (lock) {
            while (!clientReady && getAuthException() == null) {
                try {
                    Log.d(logTag, "Waiting for client initialization...");
                    lock.wait();
                } catch (InterruptedException e) {
                    Log.i(logTag, "Interrupted while waiting for configuration.");
                }
            }
        }
    }

    private void notifyWaiters() {
        synchronized (lock) {
            // notify wakes a single waiting thread; each awakened thread rechecks its own loop
            // condition and waits again if that condition is still unmet.
            lock.notify();
        }
    }

    //endregion

    // PUBLIC

    public void destroy() {
        // The instance stays in the weak reference, so a later getInstance or requireInstance
        // returns this same object and registers the receiver again.
        Log.d(logTag, "Destroying the OAuthManager...");
        unregisterRecoveryReceiver();
        if (authService != null) authService.dispose();
    }

    public Context getContext() {
        return contextRef.get();
    }

    /**
     * Returns an empty JSON object, stored for later calls, when no user info has been set.
     */
    public JSONObject getUserInfo() {
        JSONObject ui = userInfo.get();
        if (ui == null) {
            ui = new JSONObject();
            userInfo.set(ui);
        }
        return ui;
    }

    /**
     * An unparsable string only logs, so the previous user info is kept.
     */
    public void setUserInfo(String userInfoStr) {
        try {
            JSONObject userInfoJson = new JSONObject(userInfoStr);
            userInfo.set(userInfoJson);
        } catch (JSONException e) {
            Log.e(logTag, "Error setting userInfo. Invalid JSON string.");
        }
    }

    public Exception getAuthException() {
        return authException.get();
    }

    public void setAuthException(Exception exception) {
        authException.set(exception);
    }

    /**
     * The default message depends on the current user: user 0 gets the unexpected-recovery error,
     * any other user the enable error. The exception type then overrides it, checked in this
     * order; MalformedURLException is an IOException, so both give the profile-failure message,
     * and a null exception keeps the default.
     */
    public void showError() {
        hideProgress();

        ToastMessage msg = UserHandleUtils.getCurrentUserId() == 0
                ? ToastMessage.ERROR_UNEXPECTED_RECOVERY_ERROR
                : ToastMessage.ERROR_PASSWORD_RECOVERY_ENABLE;

        Exception ax = getAuthException();

        if (ax instanceof AuthorizationException) {
            msg = ToastMessage.ERROR_TOKEN_EXCHANGE_ERROR;
        } else if (ax instanceof MalformedURLException || ax instanceof IOException) {
            msg = ToastMessage.ERROR_PROFILE_FAILURE;
        } else if (ax instanceof JSONException) {
            msg = ToastMessage.ERROR_PROFILE_PARSE_ERROR;
        } else if (ax instanceof RetrofitError) {
            msg = ToastMessage.ERROR_SERVER_RECOVERY_ERROR;
        }

        ToastMessage.showMessage(getContext(), msg, ax);
    }

    /**
     * Reads whatever token the current auth state holds, so before a successful exchange this may
     * be null.
     */
    public String getAccessToken() {
        return authStateManager.getAuthState().getAccessToken();
    }

    /**
     * A string that isn't valid serialised AuthState JSON is only logged, and the current state is
     * kept.
     */
    public void restoreAuthState(String authStateStr) {
        try {
            AuthState authState = AuthState.jsonDeserialize(authStateStr);
            authStateManager.setAuthState(authState);
        } catch (JSONException e) {
            Log.d(logTag, "Error restoring previous authentication state");
        }
    }

    public void setListener(PasswordRecoveryResultFragment.ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Must precede initializeConfiguration, which reads the configuration chosen here; a provider
     * whose rawConfigResId is -1 selects a null configuration.
     */
    public void selectProvider(OAuthProvider provider, int spaceId) {
        this.spaceId = spaceId;
        this.provider = provider;
        selectConfiguration();
    }

    public void showProgress(int stringId) {
        // Only one dialog exists at a time: while one is held, later calls do nothing, even with a
        // different message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getContext().getString(stringId));
            progressDialog.show();
        }
    }

    public void hideProgress() {
        // The reference is cleared only together with the dismiss, so showProgress builds a new
        // dialog only after one has been dismissed here.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * Needs prepareAuthorization to have run, since the request and custom tab come from the
     * fields it fills.
     */
    public void startAuthRequest(Activity activity) {
        if (getAuthException() != null) {
            // Discovery or registration failed: there is no request to start.
            showError();
            setAuthException(null);
            return;
        }
        // The provider's account type string goes to the result activity with the space id, so the
        // activity knows which sign-in returned.
        String provider = activity.getString(this.provider.accountTypeResId);
        Log.d(logTag, "Performing an auth request for provider: " + provider);
        // Two intents for the same activity, differing by action, are used for completion and
        // cancellation.
        Intent completedIntent = PasswordRecoveryOAuthActivity.createIntent(activity, "com.lorvadex.android.intent.action.OAUTH_RESULT", provider, spaceId);
        Intent canceledIntent = PasswordRecoveryOAuthActivity.createIntent(activity, "com.lorvadex.android.intent.action.OAUTH_CANCELLED", provider, spaceId);

        AuthorizationRequest request = authRequest.get();
        CustomTabsIntent customTabs = customTabsIntent.get();

        // The request's hash code is the request code of both PendingIntents, so each request gets
        // its own pair instead of reusing one left by an earlier request.
        authService.performAuthorizationRequest(request,
                PendingIntent.getActivity(activity, request.hashCode(), completedIntent, 0),
                PendingIntent.getActivity(activity, request.hashCode(), canceledIntent, 0),
                customTabs);
    }

    public void handleAuthorizationResponse(Intent data) {
        AuthorizationResponse authorizationResponse = AuthorizationResponse.fromIntent(data);
        AuthorizationException error = AuthorizationException.fromIntent(data);

        // An intent holding neither a response nor an error is ignored; a response takes
        // precedence over an error.
        if (authorizationResponse != null || error != null) {
            if (authorizationResponse != null) {
                ClientAuthentication clientAuthentication;
                try {
                    clientAuthentication = authStateManager.getAuthState().getClientAuthentication();
                } catch (ClientAuthentication.UnsupportedAuthenticationMethod ex) {
                    Log.d(logTag,
                            "Token request cannot be made, client authentication for the token "
                                    + "endpoint could not be constructed (%s)", ex);
                    return;
                }

                // The exchange finishes asynchronously in onTokenRequestCompleted, which receives
                // this manager as its callback.
                authService.performTokenRequest(authorizationResponse.createTokenExchangeRequest(),
                        clientAuthentication, this);
            } else {
                ToastMessage.showMessage(getContext(), ToastMessage.INFO_AUTHENTICATION_CANCELLED, error);
            }
        }
    }

    public void initializeConfiguration() {
        Log.d(logTag, "Initializing request configuration...");
        if (configuration.getConfigurationError() != null) {
            // An invalid configuration has no endpoints: the sign-in ends with its error.
            setAuthException(new OAuthConfiguration.InvalidConfigurationException(
                    configuration.getConfigurationError()));
            return;
        }
        // Every run replaces the service and drops any earlier request and custom tab.
        rebuildAuthService(configuration);

        // There are three sources, tried in this order: an endpoint configuration the auth state
        // already holds, static endpoints from the configuration when it has no discovery URI, or
        // a discovery document fetched from the network.
        if (authStateManager.getAuthState().getAuthorizationServiceConfiguration() != null) {
            Log.i(logTag, "Auth config already established");
            // already configured, move on
            configurationReady = true;
        } else if (configuration.getDiscoveryUri() == null) {
            Log.i(logTag, "Creating auth config from res/raw/auth_config_<provider>.json");
            AuthorizationServiceConfiguration config = new
                    AuthorizationServiceConfiguration(
                    configuration.getAuthorizationEndpointUri(),
                    configuration.getTokenEndpointUri(),
                    configuration.getRegistrationEndpointUri());

            // A new AuthState replaces the previous one, dropping its tokens and registration.
            authStateManager.setAuthState(new AuthState(config));
            configurationReady = true;
        } else {
            Log.i(logTag, "Retrieving OpenID discovery doc");
            // Completion arrives in onFetchConfigurationCompleted, which sets the flag or the
            // error and wakes a waiter.
            AuthorizationServiceConfiguration.fetchFromUrl(
                    configuration.getDiscoveryUri(),
                    this,
                    configuration.getConnectionBuilder());
        }
    }

    public void createAuthorizationService() {
        // Replaces authService directly with only the connection builder set, keeping the current
        // request and custom tab.
        authService = new AuthorizationService(getContext(),
                new AppAuthConfiguration.Builder()
                    .setConnectionBuilder(configuration.getConnectionBuilder())
                    .build());
    }

    /**
     * The client id comes from one of three sources, in order: a static id in the configuration,
     * the id from the last registration kept in the auth state, or a new dynamic registration. The
     * last case needs the endpoint configuration, so it must follow a finished awaitConfiguration.
     */
    public void resolveClientId() {
        if (configuration.getClientId() != null) {
            Log.i(logTag, "Using static client ID: " + configuration.getClientId());
            // use a statically configured client ID
            clientId.set(configuration.getClientId());
            clientReady = true;
            return;
        }

        RegistrationResponse lastResponse =
                authStateManager.getAuthState().getLastRegistrationResponse();
        if (lastResponse != null) {
            Log.i(logTag, "Using dynamic client ID: " + lastResponse.clientId);
            // already dynamically registered a client ID
            clientId.set(lastResponse.clientId);
            clientReady = true;
            return;
        }

        Log.i(logTag, "Dynamically registering client");
        // dynamically register a client ID
        RegistrationRequest registrationRequest =
                new
                        RegistrationRequest.Builder(authStateManager.getAuthState().getAuthorizationServiceConfiguration(),
                        Collections.singletonList(configuration.getRedirectUri()))
                        .setTokenEndpointAuthenticationMethod("client_secret_basic")
                        .build();

        authService.performRegistrationRequest(registrationRequest, this);
    }

    public void prepareAuthorization() {
        // Skipped after a discovery or registration error, so startAuthRequest finds the error and
        // reports it instead of starting a request.
        if (getAuthException() == null) {
            createAuthRequest();
            warmUpBrowser();
        }
    }

    //endregion

    //region PRIVATE

    private void enablePasswordRecovery(String authToken, String userId) {
        // When an error is recorded, the whole operation is skipped without any result reported. A
        // missing token or user id, or a space without a serial number, reports failure through
        // notifyResult.
        if (getAuthException() == null) {

            if (TextUtils.isEmpty(authToken) || TextUtils.isEmpty(userId)) {
                notifyResult(false);
                return;
            }

            UserHandle userHandle = UserHandleUtils.getUserHandle(spaceId);
            long userSerial = spaceManager.get().getSerialNumberForUser(userHandle);

            // A serial of -1 is treated as a space that doesn't exist.
            if (userSerial == -1L) {
                notifyResult(false);
                return;
            }

            ContentResolver cr = getContext().getContentResolver();

            String providerId = getContext().getString(provider.accountTypeResId);
            // The provider and the account id are stored in the space's keys before provisioning,
            // and recoverPassword later compares the sign-in against both.
            SpacesManager.SpacesProvider.updateSpaceKey(cr, "ssms_password_recovery_provider", providerId, spaceId);

            UserIdHolder holder = new UserIdHolder();
            holder.setUserId(userId);
            Gson gson = new Gson();
            SpacesManager.SpacesProvider.updateSpaceKey(cr, "ssms_password_recovery_info", gson.toJson(holder), spaceId);

            provisionRecovery(authToken, userSerial);
        }
    }

    private void recoverPassword(String authToken, String userId) {
        // Failures here show toasts instead of calling notifyResult, so a listener set with
        // setListener is not told about them.
        if (getAuthException() == null) {
            if (TextUtils.isEmpty(authToken) || TextUtils.isEmpty(userId)) {
                ToastMessage.showMessage(getContext(),
                        ToastMessage.ERROR_UNEXPECTED_RECOVERY_ERROR,
                        getAuthException());
                return;
            }

            UserHandle userHandle = UserHandleUtils.getUserHandle(spaceId);
            long userSerial = spaceManager.get().getSerialNumberForUser(userHandle);

            if (userSerial == -1L) {
                ToastMessage.showMessage(getContext(),
                        ToastMessage.INFO_PASSWORD_RECOVERY_NOT_ENABLED,
                        getAuthException());
                return;
            }

            // With nothing stored, savedUserId stays null, so the comparison below fails and the
            // different-account message is shown.
            String recoveryInfoStr = PasswordRecoveryUtils.getRecoveryInfo(getContext(), spaceId);
            Gson gson = new Gson();
            String savedUserId = null;
            if (!TextUtils.isEmpty(recoveryInfoStr)) {
                savedUserId = gson.fromJson(recoveryInfoStr, UserIdHolder.class).getUserId();
            }

            String providerId = getContext().getString(provider.accountTypeResId);
            // Both the provider and the account must match what enablePasswordRecovery stored; for
            // example, signing in with another account of the same provider gives
            // INFO_DIFFERENT_RECOVERY_ACCOUNT.
            if (!providerId.equals(PasswordRecoveryUtils.getRecoveryProvider(getContext(), spaceId))
                    || !userId.equals(savedUserId)) {
                ToastMessage.showMessage(getContext(),
                        ToastMessage.INFO_DIFFERENT_RECOVERY_ACCOUNT,
                        getAuthException());
                return;
            }

            recoverSpace(authToken, userSerial);
        }
    }

    //endregion

    //region OPENID AUTH CALLBACK

    @Override
    public void onFetchConfigurationCompleted(AuthorizationServiceConfiguration config, AuthorizationException ex) {
        // A null configuration means the fetch failed; the error recorded here ends
        // awaitConfiguration and makes prepareAuthorization and startAuthRequest report it instead
        // of proceeding.
        if (config == null) {
            Log.i(logTag, "Failed to retrieve discovery document", ex);
            setAuthException(ex);
            notifyWaiters();
            return;
        }

        Log.i(logTag, "Discovery document retrieved");
        // The fetched configuration becomes a fresh auth state, replacing any earlier tokens and
        // registration.
        authStateManager.setAuthState(new AuthState(config));
        configurationReady = true;
        notifyWaiters();
    }

    @Override
    public void onRegistrationRequestCompleted(RegistrationResponse registrationResponse, AuthorizationException ex) {
        // The state is updated before the null check, so a successful registration is kept for the
        // next resolveClientId and an error is recorded in the state as well.
        authStateManager.updateAfterRegistration(registrationResponse, ex);
        if (registrationResponse == null) {
            Log.i(logTag, "Failed to dynamically register client", ex);
            setAuthException(ex);
            notifyWaiters();
            return;
        }

        Log.i(logTag, "Dynamically registered client: " + registrationResponse.clientId);
        clientId.set(registrationResponse.clientId);
        clientReady = true;

        notifyWaiters();
    }

    @Override
    public void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex) {
        authStateManager.updateAfterTokenResponse(response, ex);
        // Success is judged by the updated auth state rather than by the response argument.
        if (!authStateManager.getAuthState().isAuthorized()) {
            final String message = "Authorization Code exchange failed"
                    + ((ex != null) ? ex.error : "");
            Log.i(logTag, message);
            // The sign-in ends here: its error is shown (which hides the progress) and cleared.
            setAuthException(ex);
            showError();
            setAuthException(null);
        } else {
            // exchange succeeded, get user info
            authStateManager.getAuthState().performActionWithFreshTokens(authService, new AuthState.AuthStateAction() {
                @Override
                public void execute(String accessToken, String idToken, AuthorizationException ex) {
                    if (ex != null) {
                        Log.e(logTag, "Token refresh failed when fetching user info");
                        userInfo.set(null);
                        ToastMessage.showMessage(getContext(), ToastMessage.ERROR_PASSWORD_RECOVERY_ENABLE, getAuthException());
                        return;
                    }

                    AuthorizationServiceConfiguration discoveryConfig = authStateManager.getAuthState().getAuthorizationServiceConfiguration();
                    if (discoveryConfig == null) {
                        Log.w(logTag,
                                "No authorization configuration found. Skipping userInfo fetch request.");
                        ToastMessage.showMessage(getContext(), ToastMessage.ERROR_PASSWORD_RECOVERY_ENABLE, getAuthException());
                        return;
                    }

                    // userinfo endpoint is taken from the discovery document
                    AuthorizationServiceDiscovery discovery = discoveryConfig.discoveryDoc;
                    if (discovery == null) {
                        Log.w(logTag,
                                "No discovery document is available. Skipping userInfo fetch request");
                        ToastMessage.showMessage(getContext(), ToastMessage.ERROR_PASSWORD_RECOVERY_ENABLE, getAuthException());
                        return;
                    }

                    URL userInfoEndpoint;
                    try {
                        Uri userInfoEndpointUri = discovery.getUserinfoEndpoint();
                        if (userInfoEndpointUri == null) {
                            Log.w(logTag, "No userinfo endpoint available.");
                            ToastMessage.showMessage(getContext(), ToastMessage.ERROR_PASSWORD_RECOVERY_ENABLE, getAuthException());
                            return;
                        }

                        userInfoEndpoint = new URL(userInfoEndpointUri.toString());
                    } catch (MalformedURLException urlEx) {
                        Log.e(logTag, "Failed to construct user info endpoint URL", urlEx);
                        userInfo.set(null);
                        // Only this failure records its exception; the other branches show the
                        // toast with whatever error is already stored.
                        setAuthException(urlEx);
                        ToastMessage.showMessage(getContext(), ToastMessage.ERROR_PASSWORD_RECOVERY_ENABLE, getAuthException());
                        return;
                    }

                    // Runs on the shared thread pool instead of AsyncTask's default serial
                    // executor, so it doesn't queue behind other tasks.
                    new UserInfoTask().setToken(accessToken).setProvider(provider).setUserInfoUrl(userInfoEndpoint).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
    }

    //endregion

    // region UTILS

    private void notifyResult(boolean result) {
        // Goes through requireInstance, so it throws when no live instance remains; a listener,
        // when set, receives the result in place of the toast.
        requireInstance().hideProgress();
        if (listener == null) {
            ToastMessage.showMessage(getContext(),
                    result ? ToastMessage.RESULT_PASSWORD_RECOVERY_SUCCESS : ToastMessage.RESULT_PASSWORD_RECOVERY_FAILURE,
                    getAuthException());
        } else {
            listener.onResult(result);
        }
    }

    private void registerRecoveryReceiver() {
        // The null check makes repeated calls from getInstance and requireInstance register only
        // once. The same receiver object is registered with two filters, and a single
        // unregisterReceiver removes both.
        if (receiver.get() == null) {
            receiver.set(new RecoveryReceiver());
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lorvadex.android.intent.action.SPACE_RECOVERED");
            getContext().registerReceiver(receiver.get(), intentFilter);
            // The operations carry the sign-in's token and account: only this app may send them.
            IntentFilter operationFilter = new IntentFilter();
            operationFilter.addAction("com.lorvadex.android.intent.action.OAUTH_PERFORM_OPERATION");
            operationFilter.addAction("com.lorvadex.android.intent.action.OAUTH_ENABLE_RESULT");
            getContext().registerReceiver(receiver.get(), operationFilter,
                    "com.lorvadex.spaces.permission.OAUTH_OPERATION", null);
        }
    }

    private void unregisterRecoveryReceiver() {
        RecoveryReceiver r = receiver.get();
        if (r != null) {
            try {
                // An unregistered receiver makes this throw IllegalArgumentException, which is
                // swallowed; clearing the field in finally lets registerRecoveryReceiver register
                // again.
                getContext().unregisterReceiver(r);
            } catch (IllegalArgumentException e) {
                // receiver was not registered
            } finally {
                receiver.set(null);
            }
        }
    }

    // OAUTH UTILS

    private void initConfigurations() {
        HashMap<OAuthProvider, OAuthConfiguration> tmpMap = new HashMap<>();
        // Every provider gets an entry, null when its rawConfigResId is -1, so a lookup later
        // never needs to check whether the key exists.
        for (OAuthProvider provider : OAuthProvider.values()) {
            OAuthConfiguration c = null;

            if (provider.rawConfigResId != -1) {
                c = new OAuthConfiguration(getContext(), provider.rawConfigResId);
            }

            tmpMap.put(provider, c);
        }

        configurations.set(tmpMap);
    }

    private void selectConfiguration() {
        Log.i(logTag, "Selected configuration for: " + getContext().getString(provider.accountTypeResId));
        // The map is read by provider, so the configuration chosen here is the one loaded in the
        // constructor.
        configuration = configurations.get().get(provider);
    }

    private void rebuildAuthService(OAuthConfiguration configuration) {
        // The old service is disposed of before it is replaced; the request and custom tab are
        // cleared because they were built with the old service and configuration.
        if (authService != null) {
            authService.dispose();
        }

        authService = buildAuthService(configuration);
        authRequest.set(null);
        customTabsIntent.set(null);
    }

    private AuthorizationService buildAuthService(OAuthConfiguration configuration) {
        Log.d(logTag, "Creating authorization service");

        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
        // AnyBrowserMatcher lets any installed browser handle the authorization request.
        builder.setBrowserMatcher(AnyBrowserMatcher.INSTANCE);
        builder.setConnectionBuilder(configuration.getConnectionBuilder());

        return new AuthorizationService(getContext(), builder.build());
    }

    private void createAuthRequest() {
        Log.d(logTag, "Creating authentication request");
        HashMap<String, String> additionalParameters = new HashMap<>();
        // include_granted_scopes=false asks the server to grant only the configured scope, not
        // scopes granted earlier.
        additionalParameters.put("include_granted_scopes", "false");

        // Needs the endpoint configuration in the auth state and a resolved client id, so it must
        // run after both awaits have finished.
        AuthorizationRequest.Builder authRequestBuilder =
                new
                        AuthorizationRequest.Builder(
                        authStateManager.getAuthState().getAuthorizationServiceConfiguration(),
                        clientId.get(),
                        "code",
                        configuration.getRedirectUri())
                        .setAdditionalParameters(additionalParameters)
                        .setScope(configuration.getScope());

        authRequest.set(authRequestBuilder.build());
    }

    private void warmUpBrowser() {
        Log.d(logTag, "Warming up browser instance for authentication request");
        Bitmap backIcon = BitmapFactory.decodeResource(getContext().getResources(),
                R.drawable.ic_custom_tab_back);

        CustomTabsIntent customTabsIntent =
                authService.createCustomTabsIntentBuilder(new Uri[] {})
                    // slide in/out exit/entry animations
                    .setStartAnimations(getContext(), R.anim.slide_in_left, R.anim.slide_out_left)
                    .setExitAnimations(getContext(),  R.anim.slide_out_left,  R.anim.slide_in_left)
                    .setShowTitle(true) // show default page title
                    .setCloseButtonIcon(applyTint(backIcon, Color.WHITE)) // back button icon tint
                    .setToolbarColor(getColorCompat(R.color.colorPrimary)) // address bar background
                    .build();
        // The tinted icon is a copy made by applyTint, so the source bitmap can be recycled once
        // the intent is built.
        backIcon.recycle();

        this.customTabsIntent.set(customTabsIntent);
    }

    private Bitmap applyTint(Bitmap source, int color) {
        // The copy is mutable, so the canvas can draw on it. SRC_ATOP paints the colour only over
        // pixels that are already non-transparent, so the icon keeps its shape and becomes a solid
        // colour.
        Bitmap dest = source.copy(source.getConfig(), true);

        Paint p = new Paint();

        Canvas c = new Canvas(dest);
        c.drawBitmap(dest, 0, 0, p);
        c.drawColor(color, PorterDuff.Mode.SRC_ATOP);

        return dest;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private int getColorCompat(int colorRes) {
        // Context.getColor exists only from API 23; older versions use the Resources method.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                getContext().getColor(colorRes) :
                getContext().getResources().getColor(colorRes);
    }

    //endregion

    // SPACE UTILS

    private void provisionRecovery(String authToken, long userSerial) {
        UserManager um = (UserManager) getContext().getSystemService(Context.USER_SERVICE);
        // A serial with no live user gives null here, and the operation stops with the
        // invalid-space message.
        UserHandle userHandle = um.getUserForSerialNumber(userSerial);

        if (userHandle == null) {
            ToastMessage.showMessage(getContext(),
                    ToastMessage.ERROR_REGISTER_INVALID_SPACE,
                    getAuthException());
            return;
        }

        ContentResolver cr = getContext().getContentResolver();

        String sscmHost = SpacesManager.SpacesProvider.readSpaceKey(cr, "sscm_host",
                null, UserHandleUtils.getUserId(userHandle));
        // Reads the space's sscm_host key and passes it to syncHost before the provisioning
        // service is started.
        syncHost(sscmHost);

        Intent provisionIntent = new Intent();
        provisionIntent.setAction("com.lorvadex.android.intent.ACTION_PROVISION_UPDATE");

        // When more than one service resolves, the first one is used; setClassName then makes the
        // intent explicit for starting inside the space.
        List<ResolveInfo> services = getContext().getPackageManager()
                .queryIntentServices(provisionIntent, 0);

        if (services.isEmpty()) {
            ToastMessage.showMessage(getContext(),
                    ToastMessage.ERROR_MISSING_SERVICE,
                    getAuthException());
        } else {
            String servicePackage = services.get(0).serviceInfo.applicationInfo.packageName;
            String serviceName = services.get(0).serviceInfo.name;
            Bundle userData = buildRecoveryBundle(authToken);

            provisionIntent.setClassName(servicePackage, serviceName);
            provisionIntent.putExtra("com.lorvadex.android.extra.PROVISION_RECOVERY_KEY", true);
            provisionIntent.putExtra("com.lorvadex.android.extra.EXTRA_PROVISION_USER_AUTH", userData);

            spaceManager.get().startServiceInSpace(provisionIntent, userHandle);

            // Success is reported once the service has been started in the space, not when
            // provisioning finishes.
            notifyResult(true);
        }
    }

    private void recoverSpace(String authToken, long userSerial) {
        UserManager um = (UserManager) getContext().getSystemService(Context.USER_SERVICE);
        UserHandle userHandle = um.getUserForSerialNumber(userSerial);

        if (userHandle == null) {
            ToastMessage.showMessage(getContext(),
                    ToastMessage.ERROR_RECOVER_INVALID_SPACE,
                    getAuthException());
            return;
        }

        ContentResolver cr = getContext().getContentResolver();

        String serverUrl = SpacesManager.SpacesProvider.readSpaceKey(cr, "ssms_server_url", null,
                UserHandleUtils.getUserId(userHandle));

        String registrationId = SpacesManager.SpacesProvider.readSpaceKey(cr, "ssms_registration_id", null,
                UserHandleUtils.getUserId(userHandle));

        String sscmHost = SpacesManager.SpacesProvider.readSpaceKey(cr, "sscm_host", null,
                UserHandleUtils.getUserId(userHandle));

        // The server URL and the registration id are both required; an empty sscm_host doesn't
        // stop recovery.
        if (TextUtils.isEmpty(serverUrl) || TextUtils.isEmpty(registrationId)) {
            ToastMessage.showMessage(getContext(), ToastMessage.ERROR_SPACE_REGISTRATION_INCOMPLETE,
                    getAuthException());
            return;
        }

        syncHost(sscmHost);

        Bundle userData = buildRecoveryBundle(authToken);

        // execute() uses AsyncTask's default serial executor, unlike UserInfoTask above.
        new RecoverSpaceTask()
                .setExtras(userData)
                .setServerUrl(serverUrl)
                .setRegId(registrationId)
                .execute();
    }

    private void syncHost(String sscmHostName) {
        SpacesManager sm = new SpacesManager(getContext());
        // The host is passed as a one-element array; a null host read from the space is passed as
        // is.
        sm.forceSscmConnection(60000, new String[] { sscmHostName });
    }

    private Bundle buildRecoveryBundle(String authToken) {
        String profileId;

        try {
            // The account id is taken from the user info set through setUserInfo; when that can't
            // be parsed, the bundle carries a null account.
            profileId =  PasswordRecoveryUtils.getProviderUserId(provider, userInfo.get());
        } catch (JSONException e) {
            profileId = null;
            Log.e(logTag, "No user profile id found");
        }

        Bundle userData = new Bundle();
        // The bundle has four keys, type, scope, account and token, and both provisioning and
        // recovery send it unchanged.
        userData.putString("type", getContext().getString(provider.accountTypeResId));
        userData.putString("scope", configuration.getScope());
        userData.putString("account", profileId);
        userData.putString("token", authToken);

        return userData;
    }

    // endregion
}
