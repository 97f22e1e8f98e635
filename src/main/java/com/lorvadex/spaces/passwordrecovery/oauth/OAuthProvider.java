package com.lorvadex.spaces.passwordrecovery.oauth;

import android.content.Context;

import com.lorvadex.spaces.R;

/**
 * Providers of type OAuth, which are available to use.
 */
public enum OAuthProvider {

    /**
     * -1 is not a valid resource id. Check rawConfigResId before building an OAuthConfiguration
     * from a provider.
     */
    XIAOMI(R.string.oauth_provider_xiaomi_key,
            R.string.oauth_provider_xiaomi_account_type, -1),
    GOOGLE(R.string.oauth_provider_google_key,
            R.string.oauth_provider_google_account_type, R.raw.auth_config_google),
    ;

    /**
     * The resource id of localized provider key
     */
    public final int keyResId;

    /**
     * The resource id of localized account type
     */
    public final int accountTypeResId;

    /**
     * Raw config id or -1 in case no raw config is needed
     */
    public final int rawConfigResId;

    OAuthProvider(int keyResId, int accountTypeResId, int rawConfigResId) {
        this.keyResId = keyResId;
        this.accountTypeResId = accountTypeResId;
        this.rawConfigResId = rawConfigResId;
    }

    /**
     * Searches for the provider having a localized key-name equal to the value given
     * @param context context to operate in
     * @param key the name to search with
     * @return the matching provider, otherwise {@code null}
     */
    public static OAuthProvider findByKey(Context context, String key) {
        // The key is compared with the string resolved for the current configuration. The first
        // match in declaration order wins, and a null key matches nothing.
        for (OAuthProvider provider : OAuthProvider.values()) {
            if (context.getString(provider.keyResId).equals(key)) {
                return provider;
            }
        }
        return null;
    }

    /**
     * Searches for the provider having an account type equal to the value given
     * @param context context to operate in
     * @param accountType the account type to search with
     * @return the matching provider, otherwise {@code null}
     */
    public static OAuthProvider findByAccountType(Context context, String accountType) {
        // Same lookup as findByKey but on the account type resource. A null accountType returns
        // null.
        for (OAuthProvider provider : OAuthProvider.values()) {
            if (context.getString(provider.accountTypeResId).equals(accountType)) {
                return provider;
            }
        }
        return null;
    }

}
