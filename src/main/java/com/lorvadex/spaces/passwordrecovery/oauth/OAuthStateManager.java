package com.lorvadex.spaces.passwordrecovery.oauth;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.TokenResponse;

/**
 * Manages the state of an OAuth2 authorization process.
 */
public class OAuthStateManager {

    /**
     * Held only weakly. Once no caller keeps a reference, the manager can be collected, and the
     * next getInstance starts with an empty auth state.
     */
    private static final AtomicReference<WeakReference<OAuthStateManager>> instanceRef = new AtomicReference<>(
            new WeakReference<OAuthStateManager>(null));

    private static final String TAG = OAuthStateManager.class.getSimpleName();

    private final AtomicReference<AuthState> authState
            = new AtomicReference<>();

    /**
     * Singleton returned as the instance. Weak behavior allows multiple components to share the same state throughout the process for both reading and processing.
     */
    public static OAuthStateManager getInstance() {
        OAuthStateManager selected = instanceRef.get().get();
        if (selected == null) {
            Log.d(TAG, "New instance of OAuthStateManager created");
            selected = new OAuthStateManager();
            instanceRef.set(new WeakReference<>(selected));
        }
        return selected;
    }

    private OAuthStateManager() {
    }

    /**
     * Returns already existed auth state if available, otherwise creates a new one.
     * @return state of the authentication process
     */
    public AuthState getAuthState() {
        // When nothing is stored, a fresh AuthState is returned but not stored. Changes to it are
        // lost unless passed to setAuthState.
        return authState.get() != null ? authState.get() : new AuthState();
    }

    /**
     * Stores the auth state, so that it can be retrieved by {@link #getAuthState()} later on.
     * @param authState the state of the authentication process
     * @return returns the auth state to be stored
     */
    public AuthState setAuthState(AuthState authState) {
        this.authState.set(authState);
        return authState;
    }

    /**
     * Updates the state of the authentication process
     * @param tokenResponse the token response received from the authorization server
     * @param ex           the authorization exception which occurred during communication with authorization server, or null if none occurred
     * @return returns the auth state to be stored
     */
    public AuthState updateAfterTokenResponse(
            TokenResponse tokenResponse,
            AuthorizationException ex) {
        // Going through getAuthState means the first update starts from a fresh state and then
        // stores it.
        AuthState current = getAuthState();
        current.update(tokenResponse, ex);
        return setAuthState(current);
    }

    /**
     * Updates the state of the authentication process
     * @param response a response from the registrar
     * @param ex       the authorization exception which occurred during communication with authorization server, or null if none occurred
     * @return returns the auth state to be stored
     */
    public AuthState updateAfterRegistration(
            RegistrationResponse response,
            AuthorizationException ex) {
        AuthState current = getAuthState();
        // On a registration error the state is left unchanged and nothing is stored. If nothing
        // was stored before, the caller receives an unstored fresh state.
        if (ex != null) {
            return current;
        }

        current.update(response);
        return setAuthState(current);
    }

}
