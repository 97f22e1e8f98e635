package com.lorvadex.spaces.passwordrecovery;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.text.TextUtils;

import com.lorvadex.android.ssm.SystemPropertyUtils;
import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.passwordrecovery.oauth.OAuthManager;
import com.lorvadex.spaces.passwordrecovery.oauth.OAuthProvider;
import com.lorvadex.spaces.settings.details.BaseDetailsFragment;

import timber.log.Timber;

/**
 * A fragment that shows an overview of possible password recovery options.
 *
 * In case of Xiaomi, the recovery option will be managed by a remote activity while
 * the recovery through a third party account will be managed by an OAuth activity.
 */
public class PasswordRecoveryFragment extends BaseDetailsFragment implements Preference.OnPreferenceClickListener,
        PasswordRecoveryResultFragment.ResultListener {
    private Context context;

    public static PasswordRecoveryFragment create() { return new PasswordRecoveryFragment(); }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Fills the provider list, then marks the provider already stored for the current user.
        super.onCreatePreferences(savedInstanceState, rootKey);
        context = getActivity();
        setHasOptionsMenu(true);

        // Load preference list.
        addPreferencesFromResource(R.xml.password_recovery_providers);

        // Runs before listener registration; the null check below covers any provider key without
        // a preference.
        hideXiaomiPreference();

        // Registers click listener
        for (OAuthProvider provider : OAuthProvider.values()) {
            Preference preference = findPreference(getString(provider.keyResId));
            if (preference != null) {
                preference.setOnPreferenceClickListener(this);
            }
        }

        // Read for the current user, not a given space id.
        String recoveryProvider = PasswordRecoveryUtils.getRecoveryProvider(
                context, UserHandleUtils.getCurrentUserId());
        if (!TextUtils.isEmpty(recoveryProvider)) {
            setInfoSummary(true);
            for (OAuthProvider provider : OAuthProvider.values()) {
                // Only the first provider whose account type matches the stored value is marked.
                if (recoveryProvider.equals(getString(provider.accountTypeResId))) {
                    // Update summary
                    Preference pref = findPreference(getString(provider.keyResId));
                    if (pref != null) {
                        pref.setSummary(R.string.password_recovery_configured_account_summary);
                    }
                    break;
                }
            }
        } else {
            setInfoSummary(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Hides a progress that is still shown from an authentication. A space's details page,
        // which leads here, does not create the manager as the settings tab does.
        OAuthManager oauthManager = OAuthManager.getInstance(getActivity());
        // A progress left over from an authentication is hidden only if one still exists.
        if (oauthManager.getProgressDialog() != null) {
            oauthManager.hideProgress();
        }
    }

    private void hideXiaomiPreference() {
        Preference preference = findPreference(getString(OAuthProvider.XIAOMI.keyResId));

        // Unlike isXiaomiRecoverySupported, this does not check DeviceInfo.isRestricted.
        if (!SystemPropertyUtils.isXiaomiDevice()) {
            // Xiaomi recovery is only offered on Xiaomi devices.
            getPreferenceScreen().removePreference(preference);
        } else if (!PasswordRecoveryUtils.isRecoveryActivityAvailable(context)) {
            Timber.w("Password Recovery Activity is not available!");
            getPreferenceScreen().removePreference(preference);
        }
    }

    private void setInfoSummary(boolean configured) {
        // The layout must contain this key; the preference is used without a null check.
        Preference preference = findPreference("password_recovery_information_text");
        if (configured) {
            preference.setSummary(R.string.password_recovery_information_configured);
        } else {
            preference.setSummary(R.string.password_recovery_information_not_configured);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean handled = false;

        if (preference == null) return handled;

        // Providers are matched by preference key. A key with no provider leaves the click
        // unhandled.
        OAuthProvider provider = OAuthProvider.findByKey(
                context, preference.getKey());

        if (provider != null) {
            // The sign-in reports whether enabling succeeded to this page.
            OAuthManager.getInstance(getActivity()).setListener(this);
            handled = PasswordRecoveryUtils.startRecovery(getActivity(),
                    provider, UserHandleUtils.getCurrentUserId());
        }

        return handled;
    }

    @Override
    public void onResult(boolean success) {
        showFragment(PasswordRecoveryResultFragment.newInstance(success));
    }
}
