/*
 * Decides whether a space's password recovery preference stays in its group, and which summary and
 * click behaviour it gets. refresh reads the stored recovery provider for the space and runs a
 * chain of checks. Any failing check removes the preference from the group and skips the later
 * checks. When every check passes and the space is secure, updateSummary sets the text and may
 * register this object as click listener. providerType is cached by refresh and read by
 * updateSummary, getProviderType and onPreferenceClick, so refresh has to run before those give
 * meaningful values.
 */
package com.lorvadex.spaces.passwordrecovery;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroup;
import android.text.TextUtils;
import android.util.Log;

import timber.log.Timber;
import com.lorvadex.android.ssm.SpaceManager;
import com.lorvadex.android.ssm.SystemFeatureUtils;
import com.lorvadex.android.ssm.SystemPropertyUtils;
import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.SpacesFactory;
import com.lorvadex.spaces.passwordrecovery.oauth.OAuthProvider;
import com.lorvadex.spaces.settings.BaseSettingsFragment;

public class PasswordRecoveryPreference implements Preference.OnPreferenceClickListener {
    private static final String TAG = PasswordRecoveryPreference.class.getSimpleName();

    private final PreferenceGroup preferenceGroup;
    private final Preference preference;
    private final BaseSettingsFragment settings;
    private final Context context;
    private final int spaceId;
    private String providerType;

    public static PasswordRecoveryPreference create(BaseSettingsFragment settings,
                                                    PreferenceGroup group,
                                                    Preference preference, int spaceId) {
        return new PasswordRecoveryPreference(settings, group, preference, spaceId);
    }

    private PasswordRecoveryPreference(BaseSettingsFragment settings, PreferenceGroup group,
                                       Preference preference, int spaceId) {
        this.preferenceGroup = group;
        this.preference = preference;
        this.spaceId = spaceId;
        this.settings = settings;
        this.context = group.getContext().getApplicationContext();
    }

    public void refresh() {
        // With a null preference refresh does nothing, so providerType stays null.
        if (preference != null) {
            SpaceManager spaceManager = SpacesFactory.getSpaceManager(context);
            int currentUserId = UserHandleUtils.getUserId(spaceManager.getCurrentUser());
            boolean recoverySupported = true;

            // A SecurityException while reading the provider key is taken to mean recovery is
            // unsupported for this space, and the entry is removed.
            try {
                providerType = PasswordRecoveryUtils.getRecoveryProvider(context, spaceId);
            } catch (SecurityException e) {
                Timber.w("Password Recovery is not supported!");
                preferenceGroup.removePreference(preference);
                recoverySupported = false;
            }

            if (recoverySupported) {
                // Check whether FBE Password Recovery is supported or not.
                if (SystemPropertyUtils.isFileEncrypted()) {
                    boolean fbeRecoveryPresent = SystemFeatureUtils.hasFeature(context,
                            "com.lorvadex.android.feature.fbe_password_recovery");
                    if (!fbeRecoveryPresent) {
                        Timber.w("FBE Password Recovery is not present on FBE device.");
                        preferenceGroup.removePreference(preference);
                        recoverySupported = false;
                    }
                }
            }

            if (recoverySupported) {
                // Check whether Xiaomi Password Recovery is available or not
                String xiaomiProviderType = context.getString(
                        OAuthProvider.XIAOMI.accountTypeResId);
                // The remote recovery activity must resolve when that recovery path is supported
                // on this device, or when the stored account type equals the XIAOMI provider's
                // account type. In either case, if no activity resolves, the entry is dropped
                // because clicking it could not start anything.
                if ((PasswordRecoveryUtils.isXiaomiRecoverySupported() ||
                        (providerType != null && providerType.equals(xiaomiProviderType))) &&
                        !PasswordRecoveryUtils.isRecoveryActivityAvailable(context)) {
                    Timber.w("Password Recovery Activity is not available!");
                    preferenceGroup.removePreference(preference);
                    recoverySupported = false;
                }
            }

            if (recoverySupported) {
                // The user handle is built from spaceId, so the secure check applies to the space
                // shown. An unsecured space keeps the preference but greys it out, with no summary
                // change and no click listener.
                if (spaceManager.isSecure(UserHandleUtils.getUserHandle(spaceId))) {
                    updateSummary(currentUserId);
                } else {
                    preference.setEnabled(false);
                }
            }
        }
    }

    private void updateSummary(int currentUserId) {
        // Null and "" both count as no provider stored; for example, "" gives isConfigured false.
        boolean isConfigured = !TextUtils.isEmpty(providerType);

        Log.i(TAG, "Password recovery registered account type: " + providerType);

        int summaryId;
        // Is owner space?
        boolean isOwnerSpace = currentUserId == 0;
        if (isOwnerSpace) {
            summaryId = isConfigured
                    ? R.string.pref_space_mgmt_password_recovery_owner_space_configured_summary
                    : R.string.pref_space_mgmt_password_recovery_owner_space_not_configured_summary;
            // An owner space with no configured account gets its widget layout cleared.
            if (!isConfigured) {
                preference.setWidgetLayoutResource(0);
            }
        } else {
            summaryId = isConfigured
                    ? R.string.pref_space_mgmt_password_recovery_secondary_space_configured_summary
                    : R.string.pref_space_mgmt_password_recovery_secondary_space_not_configured_summary;
        }

        preference.setSummary(summaryId);

        // The listener is skipped only for an unconfigured owner space, where the owner branch of
        // onPreferenceClick would find no provider to recover with.
        if (!isOwnerSpace || isConfigured) {
            preference.setOnPreferenceClickListener(this);
        }
    }

    public String getProviderType() { return providerType; }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean handled = false;

        // The owner recovers through the stored provider; if the account type maps to no provider,
        // the click returns false. Other users either launch the remote recovery directly or open
        // the provider list to choose one.
        if (UserHandleUtils.isCurrentUserOwner()) {
            // OAuth recovery
            OAuthProvider provider = OAuthProvider.findByAccountType(
                    context, providerType);
            if (provider != null) {
                handled = PasswordRecoveryUtils.startRecovery(settings.getActivity(),
                        provider, spaceId);
            }
        } else {
            // OAuth or Xiaomi recovery
            if (PasswordRecoveryUtils.isXiaomiRecoverySupported()) {
                handled = PasswordRecoveryUtils.startRecovery(settings.getActivity(),
                        OAuthProvider.XIAOMI, spaceId);
            } else {
                handled = PasswordRecoveryUtils.showRecoveryFragment(settings);
            }
        }

        return handled;
    }
}
