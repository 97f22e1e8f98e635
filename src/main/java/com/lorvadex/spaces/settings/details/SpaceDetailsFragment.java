/*
 * Builds the settings screen for one space, whose ID comes from the "extra_space_id" argument, and
 * keeps it in step with SpaceManager. onCreatePreferences reads the space once, loads the XML
 * preferences and wires them. It then prunes what the space's role, the device's features and the
 * space's restrictions rule out. onResume re-reads the space, re-applies restriction state to
 * switches and lists, registers the space-event receiver and refreshes the presenter; onPause
 * unregisters the receiver. User edits reach onPreferenceChange, which writes restrictions,
 * notification state, exit delay and camera mode back to SpaceManager, while clicks go through
 * onPreferenceClick to numbered dialogs from createDialog, a permission request or a QR scan that
 * onActivityResult resolves. The spaceInfo field is shared by all of these and is replaced on
 * resume and on space broadcasts.
 */
package com.lorvadex.spaces.settings.details;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.provider.Settings;
import android.support.v14.preference.SwitchPreference;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.EditTextPreferenceDialogFragmentCompat;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceScreen;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.lorvadex.android.spaceapplibrary.SpaceAppLibrary;
import com.lorvadex.android.spaceapplibrary.UriResolver;
import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.SpaceManager;
import com.lorvadex.android.ssm.Restrictions;
import com.lorvadex.android.ssm.SystemFeatureUtils;
import com.lorvadex.android.ssm.SystemPropertyUtils;
import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.main.MainHost;
import com.lorvadex.spaces.network.android.ConnectivityNetworkChecker;
import com.lorvadex.spaces.passwordrecovery.PasswordRecoveryPreference;
import com.lorvadex.spaces.qrcode.QRCodeActivity;
import com.lorvadex.spaces.settings.details.spaceicon.SpaceIconActivity;
import com.lorvadex.spaces.settings.details.telephony.ApnListFragment;
import com.lorvadex.spaces.settings.details.telephony.PhoneAccountListFragment;
import com.lorvadex.spaces.tasks.SpaceInfoTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Shows details about a space.
 */
public class SpaceDetailsFragment extends BaseDetailsFragment
        implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, DetailsContract.DetailsView {
    private static final String TAG = SpaceDetailsFragment.class.getSimpleName();
    /**
     * Read once when the class loads; it only gates the debug log lines in onCreatePreferences and
     * onPreferenceChange.
     */
    private static final boolean DEBUG = SystemPropertyUtils.isDebugEnabled();

    /**
     * Stays null if onCreatePreferences exits early for an unknown space; onResume returns before
     * using it in that case, because spaceInfo is then null too.
     */
    IntentFilter spaceEventFilter;
    private SpaceManager spaceManager;
    /**
     * Snapshot of the shown space, replaced by onResume and by userChangeReceiver. It stays null
     * for an unknown space, and onResume, onPreferenceChange and onPreferenceClick test for that
     * before doing anything.
     */
    private SpaceInfo spaceInfo;
    /**
     * Keyed by preference key. removeRestrictedPreferences removes a preference whose check
     * reports unavailable, and applyRestrictionState skips syncing it. A second put with the same
     * key replaces the first check.
     */
    private HashMap<String, SettingsDetail> restrictionChecks;
    private Context context;
    /**
     * Set by the first denial that offers no rationale, so only a second such denial opens the
     * settings dialog; a grant resets it.
     */
    private boolean permissionRequested;
    /**
     * Sorted notification state values, with 1 always present. Positions in this list are the
     * positions of the notification ListPreference entries. It stays null at or below M or when
     * the argument array is missing.
     */
    private List<Integer> supportedNotificationStates;
    /**
     * Created lazily in onResume from host and kept for the fragment's lifetime, so later resumes
     * do not need host.
     */
    private DetailsContract.DetailsPresenter presenter;
    private MainHost host;

    /**
     * Fallback entries used when neither notification feature path applies; kept index-parallel
     * with summaryIds. Its length of 2 also bounds the valid index in getNotificationModeIndex.
     */
    private static final int[] entryLabelIds = new int[] {
            R.string.cross_space_notification_state_entry_disabled,
            R.string.cross_space_notification_state_entry_badge_only };

    /**
     * Must stay the same length and order as entryLabelIds, because populateNotificationModes
     * reads both arrays with the same index.
     */
    private static final int[] summaryIds = new int[] {
            R.string.cross_space_notification_state_summary_disabled,
            R.string.cross_space_notification_state_summary_badge_only };

    /**
     * Event listener for space events.
     * This is used to refresh the space name if it was changed, and to leave the page
     * when the space is removed.
     */
    protected BroadcastReceiver userChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // With the extra missing, userId is -1. The check below then drops the broadcast
            // unless the shown space has that ID, so events for other spaces are ignored.
            int userId = intent.getIntExtra("com.lorvadex.android.intent.EXTRA_USER_HANDLE", -1);
            if (spaceInfo == null || spaceInfo.spaceId != userId) {
                return;
            }

            // Both the removing and the removed actions leave the page, and finishWithAction
            // reports "space_action_removed" so the calling activity learns the space is gone.
            if (intent.getAction().equals("com.lorvadex.android.intent.ACTION_SPACE_REMOVED")
                    || intent.getAction().equals("com.lorvadex.android.intent.ACTION_SPACE_REMOVING")) {
                finishWithAction("space_action_removed");
            } else {
                // update space info
                spaceInfo = spaceManager.getSpaceInfo(spaceInfo.getUserHandle());
                // The remaining filtered actions (info changed, error, authorized) only re-read
                // the space and refresh the name shown in the name preference.
                updateSpaceNameSummary();
            }
        }
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // Runs first because it needs only the arguments, not the activity, the space manager or
        // the preferences.
        loadSupportedCsnStates();

        context = getActivity();
        spaceManager = SpaceAppLibrary.getSpaceManager(getActivity());
        // Bundle.getInt returns 0 when the key is absent, so a fragment built without newInstance
        // shows space 0, which the rest of the class treats as the owner.
        int spaceId = getArguments().getInt("extra_space_id");
        UserHandle userHandle = UserHandleUtils.getUserHandle(spaceId);
        spaceInfo = spaceManager.getSpaceInfo(userHandle);
        // An ID with no space behind it ends the activity at once. No preferences are loaded and
        // the filter is not built, so every later lifecycle method must tolerate a null spaceInfo.
        if (spaceInfo == null) {
            Log.w(TAG, "Invalid space. Exiting space details for space ID: " + spaceId);
            getActivity().finish();
            return;
        }

        if (DEBUG) {
            Log.d(TAG, "Creating SpaceDetailsFragment page for spaceInfo: " + spaceInfo.spaceId);
        }

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.space_details);

        // Order matters: restrictionChecks must exist before removeRestrictedPreferences reads it.
        // initMainPreferences needs context, which was set above, because setupButtons calls
        // isUserDataDeletionDisabled.
        initRestrictionChecks();
        initMainPreferences();
        setupClickListeners();

        // These setups run while every XML preference is still present. Several of them cast
        // findPreference results without a null check, so they must come before the removal steps
        // below.
        setupSpaceNamePref();
        setupNotificationPref();
        setupExitOnSleepPref();
        setupCameraAccessPref();

        updateSpaceNameSummary();
        setupSpaceIcon(spaceId);

        // The add-space preferences are removed before the restriction checks run, so those checks
        // never see them.
        hideAddSpacePrefs();

        // Restriction-based removal comes after all setup. removeEmptyCategories runs last, so it
        // can drop categories emptied by any earlier step.
        removeRestrictedPreferences();
        removeEmptyCategories();

        // The filter is only built here. It is registered in onResume() and unregistered in onPause().
        spaceEventFilter = new IntentFilter("com.lorvadex.android.intent.ACTION_SPACE_REMOVING");
        spaceEventFilter.addAction("com.lorvadex.android.intent.ACTION_SPACE_REMOVED");
        spaceEventFilter.addAction("com.lorvadex.android.intent.ACTION_SPACE_INFO_CHANGED");
        spaceEventFilter.addAction("com.lorvadex.android.intent.ACTION_SPACE_ERROR");
        spaceEventFilter.addAction("com.lorvadex.android.intent.ACTION_SPACE_AUTHORIZED");
    }

    /**
     * Checks only the direct children of the screen. The category keyed "pref_top_category" is
     * kept even when it has no children.
     */
    private void removeEmptyCategories() {
        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); i++) {
            Preference p = getPreferenceScreen().getPreference(i);
            if (p instanceof PreferenceCategory
                    && !p.getKey().equals("pref_top_category")) {
                if (((PreferenceCategory) p).getPreferenceCount() == 0) {
                    removePreference(p);
                }
            }
        }
    }

    /**
     * Builds the two arguments this fragment reads: the space ID for onCreatePreferences and the
     * supported notification states for loadSupportedCsnStates, where null csnStates leaves
     * supportedNotificationStates null.
     */
    public static SpaceDetailsFragment newInstance(int spaceId, int[] csnStates) {
        SpaceDetailsFragment fragment = new SpaceDetailsFragment();

        Bundle args = new Bundle();
        args.putInt("extra_space_id", spaceId);
        args.putIntArray("com.lorvadex.android.settings.intent.extras.SUPPORTED_CSN_STATE_VALUES", csnStates);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // An unknown space has already ended the activity in onCreatePreferences.
        if (spaceInfo == null) {
            return;
        }
        // host is only set between onAttach and onDetach, which is always true during onResume, so
        // the first resume can safely create the presenter.
        if (presenter == null) {
            presenter = host.createDetailsPresenter(this);
        }
        // update space info
        SpaceInfo newSpaceInfo = spaceManager.getSpaceInfo(UserHandleUtils.getUserHandle(spaceInfo.spaceId));
        // A space deleted while the page was in the background leaves the page the same way a
        // removal broadcast does.
        if (newSpaceInfo == null) {
            finishWithAction("space_action_removed");
            return;
        }
        spaceInfo = newSpaceInfo;

        // Runs on every resume, so switches and lists pick up restriction changes made elsewhere
        // while the page was hidden.
        applyRestrictionState();
        setupFingerprintSwitch();

        // Paired with the unregister in onPause(). The catch there covers an unregister with no matching
        // register.
        getActivity().registerReceiver(userChangeReceiver, spaceEventFilter);

        // Runs last, after spaceInfo, the restriction state and the receiver are all current.
        presenter.refresh();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both early returns in onResume (unknown space and vanished space) skip registerReceiver,
        // so the unregister here can fail for them.
        try {
            getActivity().unregisterReceiver(userChangeReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "mUserChangeReceiver was never registered", e);
        }
    }

    /**
     * Adds nothing beyond the superclass behavior.
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        // The cast is the only place host is set; the presenter factory in onResume depends on it.
        super.onAttach(context);

        // The hosting context must be a MainHost; any other host throws ClassCastException
        // here.
        host = (MainHost) context;
    }

    @Override
    public void onDetach() {
        // Cleared on detach so no activity reference outlives it. onResume() uses host only while
        // presenter is still null.
        host = null;
        super.onDetach();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Re-apply the default transition.
        if (getActivity() != null) {
            // The slide animation is applied before the null checks, so it runs even when the
            // result is then ignored.
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        }

        // A cancelled scan usually delivers no data Intent, so it returns here without any toast.
        if (getActivity() == null || data == null) {
            Log.w(TAG, "onActivityResult - activity was destroyed, aborting.");
            return;
        }

        // 711 is the request code used by startRegisterOwnerQrScan. Any other result that arrives
        // with data, or a failed scan, falls to the error toast below.
        if (requestCode == 711 && resultCode == Activity.RESULT_OK) {
            String scanResult = data.getStringExtra("SCAN_RESULT");
            // The page can be left while the code resolves, so the task keeps the application.
            final Context appContext = getActivity().getApplicationContext();
            new AsyncTask<Void, Void, Void>() {
                // Written in doInBackground and read in onPostExecute; AsyncTask makes the
                // background write visible on the main thread.
                private String resolvedUri;

                @Override
                protected Void doInBackground(Void... params) {
                    // resolve the URI
                    resolvedUri = UriResolver.resolve(appContext, scanResult);

                    return null;
                }

                @Override
                protected void onPostExecute(Void v) {
                    // show the result
                    if (TextUtils.isEmpty(resolvedUri)) {
                        // A null or empty resolution counts as invalid, and nothing is provisioned
                        // in that case.
                        Toast.makeText(appContext,
                                R.string.sal_uri_invalid,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Provisioning always targets user handle 0, whatever space this page
                        // shows. The call uses the fragment's spaceManager, so it still works
                        // after the page is left.
                        spaceManager.provisionSpace(resolvedUri, UserHandleUtils.getUserHandle(0));
                        Toast.makeText(appContext,
                                R.string.toast_register_owner_success,
                                Toast.LENGTH_LONG).show();

                        // The page can be left, or the activity destroyed, while resolution runs,
                        // so going back is checked first.
                        if (isAdded() && !getActivity().isDestroyed()) {
                            // Going back only happens while the fragment is attached and its
                            // activity alive, which the check above ensures after a slow
                            // resolution.
                            getActivity().onBackPressed();
                        }
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(getActivity(),
                    R.string.toast_register_owner_error_qr,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void initMainPreferences() {
        // Space ID 0 is treated as the owner throughout this class. isOwnerSpace separately tells
        // whether the owner space has been registered yet.
        boolean isOwner = spaceInfo.spaceId == 0;
        boolean ownerSpaceExists = spaceInfo.isOwnerSpace();

        PreferenceScreen prefsMain = (PreferenceScreen) findPreference("prefs_main");
        PreferenceCategory prefsGrpSpaceMgmt = (PreferenceCategory) findPreference("prefs_space_mgmt");
        PreferenceCategory prefsGrpConnections = (PreferenceCategory) findPreference("prefs_connections");
        PreferenceCategory prefsGrpRecording = (PreferenceCategory) findPreference("prefs_recording");

        if (isOwner) {
            // The owner space has no exit-on-sleep setting. The call runs before
            // setupExitOnSleepPref, which also skips space 0.
            prefsGrpSpaceMgmt.removePreference(findPreference("pref_exit_on_sleep"));

            // An owner that is not yet registered keeps only the management and button groups,
            // minus three management items. For example, space 0 before registration shows no
            // connections, phone, recording, applications or debug groups.
            if (!ownerSpaceExists) {
                PreferenceCategory prefsGrpPhone = (PreferenceCategory) findPreference("prefs_phone");
                PreferenceCategory prefsGrpApplications = (PreferenceCategory) findPreference("prefs_applications");
                PreferenceCategory prefsGrpDebug = (PreferenceCategory) findPreference("prefs_debug");
                prefsMain.removePreference(prefsGrpConnections);
                prefsMain.removePreference(prefsGrpPhone);
                prefsMain.removePreference(prefsGrpRecording);
                prefsMain.removePreference(prefsGrpApplications);
                prefsMain.removePreference(prefsGrpDebug);
                prefsGrpSpaceMgmt.removePreference(findPreference("ss_ensure_lock_other_spaces_on_enter"));
                prefsGrpSpaceMgmt.removePreference(findPreference("ss_ensure_space_auto_clean"));
                prefsGrpSpaceMgmt.removePreference(findPreference("no_physical_media"));
            }
            // Stop-on-exit is removed for the owner in both cases.
            prefsGrpSpaceMgmt.removePreference(findPreference("ss_ensure_stop_space_on_exit"));
        } else {
            // The physical-media preference is only offered on the owner space, so non-owner
            // spaces drop it.
            Preference noPhysicalMedia = findPreference("no_physical_media");
            if (noPhysicalMedia != null) {
                removePreference(noPhysicalMedia);
            }
            if (spaceInfo.spaceId != UserHandleUtils.getCurrentUserId()) {
                // Hide private APNs unless this is the current space
                Preference preference = findPreference("pref_connections_private_apns");
                if (preference != null) {
                    prefsGrpConnections.removePreference(preference);
                }
            }
        }

        // setupButtons and setupPasswordRecovery need spaceInfo and, for buttons, context, both of
        // which are already set by the caller.
        setupButtons();
        setupPasswordRecovery();

        final Preference setPasswordPref = findPreference("pref_set_password");
        if (setPasswordPref != null) {
            setPasswordPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                    try {
                        // Request code 18 launches the password screen.
                        SpaceDetailsFragment.this.startActivityForResult(intent, 18);
                        getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    } catch (Exception ex) {
                        Log.e(TAG, "Unable to launch security settings");
                    }
                    return true;
                }
            });

            // Hide when the current user is the owner
            if (UserHandleUtils.isCurrentUserOwner()) {
                removePreference(setPasswordPref);
            }

            // Asynchronous: the password preference can disappear after the screen is already
            // shown. The callback's spaceInfo parameter is the current user's space, which shadows
            // the field holding the shown space.
            SpaceInfoTask.start(spaceManager, spaceManager.getCurrentUser(),
                    new SpaceInfoTask.OnResultCallback() {
                        @Override
                        public void onResult(SpaceInfo spaceInfo) {
                            if (spaceInfo.isRestricted()) {
                                removePreference(setPasswordPref);
                            }
                        }
                    });
        }

        Preference sharePref = findPreference("pref_share_space");
        if (sharePref != null) {
            // Sharing starts hidden until the presenter calls showShareSpace.
            sharePref.setVisible(false);
            sharePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // A null provision URL means there is nothing to share, so the user gets a
                    // toast instead of the QR screen.
                    String sharePayload = presenter.getProvisionUrl(getActivity());
                    if (sharePayload != null) {
                        Intent qrActivityIntent = new Intent(getContext(), QRCodeActivity.class);
                        qrActivityIntent.putExtra(Intent.EXTRA_TEXT, sharePayload);
                        startActivity(qrActivityIntent);
                    } else {
                        Log.w(TAG, "No matching applications found for sharing");
                        Toast.makeText(getActivity(),
                                getString(R.string.spaces_share_no_apps_message),
                                Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Space 0 never offers password recovery. Other spaces hand the preference and its parent
     * group to PasswordRecoveryPreference.
     */
    private void setupPasswordRecovery() {
        if (spaceInfo.spaceId != 0) {
            // The parent group is looked up only when the preference exists; otherwise null is
            // passed.
            Preference pref =
                    getPreferenceManager().findPreference("pref_password_recovery");
            PasswordRecoveryPreference.create(this,
                    pref != null ? findParentGroup(getPreferenceScreen(), pref) : null,
                    findPreference("pref_password_recovery"),
                    spaceInfo.spaceId).refresh();
        } else {
            // The String overload passes findPreference's result on, and removePreference logs
            // rather than fails when it is null.
            removePreference("pref_password_recovery");
        }
    }

    @Override
    public void showShareSpace() {
        // Assumes the share preference survived pruning; initMainPreferences hid it, and this is
        // the only place that shows it.
        Preference sharePref = findPreference("pref_share_space");
        sharePref.setVisible(true);
    }

    /**
     * Wrap feature requirement details in a bundle and return the details object.
     *
     * @param preferenceKey The key of the preference this container is used for.
     * @param featureString The feature that is required to enable this preference.
     * @param excludeXiaomi Whether Xiaomi devices are listed as unsupported.
     */
    private FeatureRequirementDetails createFeatureRequirement(
            String preferenceKey,
            String featureString,
            boolean excludeXiaomi) {

        // A null feature, or the literal "" used for pref_exit_on_sleep below, adds nothing,
        // leaving a requirement list with no features.
        ArrayList<String> requiredFeature = new ArrayList<>();
        if (featureString != null && featureString != "") {
            requiredFeature.add(featureString);
        }
        return createFeatureRequirement(
                preferenceKey,
                requiredFeature,
                excludeXiaomi);
    }

    /**
     * Wrap feature requirement details in a bundle and return the details object.
     *
     * @param preferenceKey The key of the preference this container is used for.
     * @param requiredFeatures The features that are required to enable this preference.
     * @param excludeXiaomi Whether Xiaomi devices are listed as unsupported.
     */
    private FeatureRequirementDetails createFeatureRequirement(
            String preferenceKey,
            ArrayList<String> requiredFeatures,
            boolean excludeXiaomi) {

        // The requirement list and the unsupported-manufacturer list are both passed in this
        // bundle to FeatureRequirementDetails, together with spaceManager.
        Bundle details = new Bundle();
        details.putString("preference", preferenceKey);
        details.putStringArrayList(
                "required_feature",
                requiredFeatures);

        // Only the manufacturer name in the add call below is ever listed, and only when
        // excludeXiaomi is true; otherwise the list is empty.
        ArrayList<String> unavailableDevices = new ArrayList<>();
        if (excludeXiaomi) {
            unavailableDevices.add("Xiaomi");
        }
        details.putStringArrayList(
                "unsupported_devices",
                unavailableDevices);
        return new FeatureRequirementDetails(details, spaceManager);
    }

    /**
     * Builds the checks that decide which preferences are available.
     * A preference whose check returns false from isAvailable() is removed from the screen.
     */
    private void initRestrictionChecks() {
        // Only preferences listed here can be pruned by feature or hardware; keys absent from the
        // map are always kept by removeRestrictedPreferences.
        restrictionChecks = new HashMap<>();
        restrictionChecks.put("ss_ensure_exclusive_network_access",
                createFeatureRequirement("ss_ensure_exclusive_network_access",
                        "com.lorvadex.android.feature.exclusive_network", false));

        restrictionChecks.put("ss_no_read_deviceinfo",
                createFeatureRequirement("ss_no_read_deviceinfo",
                        "com.lorvadex.android.feature.restrict_device_info", false));

        restrictionChecks.put("ss_ensure_mobile_only",
                createFeatureRequirement("ss_ensure_mobile_only",
                        "com.lorvadex.android.feature.network_type_isolation", false));

        restrictionChecks.put("ss_no_nfc",
                createFeatureRequirement("ss_no_nfc",
                        "android.hardware.nfc", false));

        // Available only when the device has a Bluetooth adapter, because
        // BluetoothAdapter.getDefaultAdapter returns null on devices without one.
        restrictionChecks.put("ss_disallow_bluetooth",
                new SettingsDetail("ss_disallow_bluetooth") {
                    @Override
                    public boolean isAvailable() {
                        WeakReference<BluetoothAdapter> adapter =
                                new WeakReference<BluetoothAdapter>(BluetoothAdapter.getDefaultAdapter());
                        return adapter.get() != null;
                    }
                });

        restrictionChecks.put("ss_no_screenshot",
                createFeatureRequirement("ss_no_screenshot",
                        "com.lorvadex.android.feature.restrict_screenshots", false));

        restrictionChecks.put("pref_cross_space_sim_cards",
                createFeatureRequirement("pref_cross_space_sim_cards",
                        "com.lorvadex.android.feature.space_phone", false));


        // Both notification features are passed as one requirement list for the single preference
        // key.
        ArrayList<String> notificationFeatures = new ArrayList<>(Arrays.asList(
                "com.lorvadex.android.feature.cross_space_notifications",
                "com.lorvadex.android.feature.cross_space_notifications.v2"));
        restrictionChecks.put("pref_cross_space_notifications",
                createFeatureRequirement("pref_cross_space_notifications",
                        notificationFeatures, false));

        restrictionChecks.put("pref_fingerprint_switch",
                createFeatureRequirement("pref_fingerprint_switch",
                        "com.lorvadex.android.feature.fingerprint_switch", false));

        restrictionChecks.put("pref_connections_private_apns",
                createFeatureRequirement("pref_connections_private_apns",
                        "com.lorvadex.android.feature.custom_apn", false));

        // Same key and feature as the entry above, so this put replaces that entry with an
        // equivalent check.
        restrictionChecks.put("pref_fingerprint_switch",
                createFeatureRequirement("pref_fingerprint_switch",
                        "com.lorvadex.android.feature.fingerprint_switch", false));

        // Shares isUserDataDeletionDisabled with setupButtons, so the button and the restriction
        // check agree on when data deletion is offered.
        restrictionChecks.put("pref_delete_user_data",
                new SettingsDetail("pref_delete_user_data") {
                    @Override
                    public boolean isAvailable() {
                        return !isUserDataDeletionDisabled();
                    }
                });

        // Auto-clean depends on the same delete-user-data feature as the deletion button, but not
        // on the owner or space-0 conditions.
        restrictionChecks.put("ss_ensure_space_auto_clean",
                new SettingsDetail("ss_ensure_space_auto_clean") {
                    @Override
                    public boolean isAvailable() {
                        return SystemFeatureUtils.hasFeature(context,
                                "com.lorvadex.android.feature.delete_user_data");
                    }
                });

        restrictionChecks.put("ss_no_camera_access",
                createFeatureRequirement("ss_no_camera_access",
                        "com.lorvadex.android.feature.device_camera", false));

        // The exit-on-sleep preference has no feature requirement; only the manufacturer exclusion
        // (true) can remove it.
        restrictionChecks.put("pref_exit_on_sleep",
                createFeatureRequirement("pref_exit_on_sleep",
                        "", true));
    }

    private void removeRestrictedPreferences() {
        Preference preference;
        for (String key : restrictionChecks.keySet()) {
            preference = findPreference(key);
            if (preference != null) {
                // Preferences already removed earlier, such as exit-on-sleep on the owner, fail
                // the null check, so their checks are never run.
                if (!restrictionChecks.get(key).isAvailable()) {
                    removePreference(preference);
                }
            }
        }
    }

    /**
     * Called from initMainPreferences. The casts and direct calls on the three button preferences
     * assume space_details.xml defines all of them.
     */
    private void setupButtons() {
        boolean isOwner = spaceInfo.spaceId == 0;
        boolean ownerSpaceExists = spaceInfo.isOwnerSpace();

        PreferenceCategory prefsGrpButtons = (PreferenceCategory) findPreference("prefs_buttons");

        Preference prefRegisterOwnerSpace = findPreference("pref_register_owner_space");
        Preference prefDeleteSpace = findPreference("pref_delete_space");
        Preference prefDeleteUserData = findPreference("pref_delete_user_data");

        // Registering is offered only on space 0 before it is registered; the click goes to
        // onPreferenceClick, which starts the QR scan.
        if (isOwner && !ownerSpaceExists) {
            prefRegisterOwnerSpace.setOnPreferenceClickListener(this);
        } else {
            prefsGrpButtons.removePreference(prefRegisterOwnerSpace);
        }

        // A space carrying ss_space_no_delete keeps its delete button visible but disabled, as the
        // branches below show.
        boolean isRemovalAllowed = !spaceManager.hasSpaceRestriction(
                "ss_space_no_delete", spaceInfo.getUserHandle());

        // Cases: space 0 has no delete button; an unrestricted space without ss_space_no_delete
        // gets a working button; any other space sees it greyed out.
        if (spaceInfo.spaceId == 0) {
            prefsGrpButtons.removePreference(prefDeleteSpace);
        } else if (!spaceInfo.isRestricted() && isRemovalAllowed) {
            prefDeleteSpace.setOnPreferenceClickListener(this);
        } else {
            prefDeleteSpace.setEnabled(false);
        }

        // Data deletion stays disabled while the space's restrictions forbid it.
        boolean dataDeletionDisabled =
                (spaceInfo.hasHighFlag() && !spaceInfo.hasRestriction("ss_ensure_allow_delete_user_data"))
                || (!spaceManager.isSpaceRunning(spaceInfo.getUserHandle())
                    && spaceInfo.hasRestriction("ss_ensure_stop_space_on_exit"));

        // When the feature, the space or the current user rules deletion out entirely, the button
        // is removed rather than greyed out.
        if (isUserDataDeletionDisabled()) {
            prefsGrpButtons.removePreference(prefDeleteUserData);
        } else if (dataDeletionDisabled) {
            prefDeleteUserData.setEnabled(false);
        } else {
            prefDeleteUserData.setOnPreferenceClickListener(this);
            prefDeleteUserData.setEnabled(!dataDeletionDisabled);
        }

        // A button group left empty is dropped from the screen.
        if (prefsGrpButtons.getPreferenceCount() == 0) {
            getPreferenceScreen().removePreference(prefsGrpButtons);
        }
    }

    /**
     * True when the device lacks the delete-user-data feature, when the page shows space 0, or
     * when the current space is not the owner. Any one of these is enough.
     */
    private boolean isUserDataDeletionDisabled() {
        return !SystemFeatureUtils.hasFeature(context, "com.lorvadex.android.feature.delete_user_data")
                || spaceInfo.spaceId == 0
                || !spaceManager.isCurrentSpaceOwner();
    }

    /**
     * Clicks on both preferences are dispatched by key in onPreferenceClick.
     */
    private void setupClickListeners() {
        // Both keys can be pruned later by restriction checks, so each listener is attached only
        // if the preference exists.
        Preference preference;
        preference = findPreference("pref_cross_space_sim_cards");
        if (preference != null) {
            preference.setOnPreferenceClickListener(this);
        }
        preference = findPreference("pref_connections_private_apns");
        if (preference != null) {
            preference.setOnPreferenceClickListener(this);
        }
    }

    private void setupSpaceNamePref() {
        // Only disabled or given a listener here; edits are actually written by
        // SpaceNameDialogFragment, which onDisplayPreferenceDialog installs for this preference.
        EditTextPreference prefSpaceName = (EditTextPreference) findPreference("pref_space_name");
        // Under ss_disallow_name_change the name preference is disabled. Otherwise edits go
        // through onPreferenceChange.
        if (spaceManager.hasSpaceRestriction("ss_disallow_name_change", spaceInfo.getUserHandle())) {
            prefSpaceName.setEnabled(false);
        } else {
            prefSpaceName.setOnPreferenceChangeListener(this);
        }
    }

    /**
     * Reads the supported cross-space notification states from the arguments.
     */
    private void loadSupportedCsnStates() {
        // At or below M the raw stored state is used directly, so no supported list is built.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            int[] supported = getArguments().getIntArray(
                    "com.lorvadex.android.settings.intent.extras.SUPPORTED_CSN_STATE_VALUES");

            if (supported != null) {
                supportedNotificationStates = new ArrayList<>();
                for (int state : supported) {
                    supportedNotificationStates.add(new Integer(state));
                }
                // State 1 is always added, so getNotificationModeIndex can fall back to it. For
                // example, arguments {2, 0} become [0, 1, 2] after this step and the sort.
                if (supportedNotificationStates.indexOf(new Integer(1)) == -1) {
                    supportedNotificationStates
                            .add(new Integer(1));
                }
                // Sorting keeps entry order stable, so list positions map to states the same way
                // in populateNotificationModes, getNotificationModeIndex and onPreferenceChange.
                Collections.sort(supportedNotificationStates);
            }
        }
    }

    private void setupNotificationPref() {
        final ListPreference notificationPref =
                (ListPreference) findPreference("pref_cross_space_notifications");
        if (notificationPref != null) {
            // Entries must exist before getNotificationModeIndex's result is used to index
            // getEntryValues below.
            populateNotificationModes(notificationPref);

            // Returning false lets the default handling still open the list dialog after the
            // entries are rebuilt.
            notificationPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Repopulate the entries before the list opens.
                    populateNotificationModes(notificationPref);
                    return false;
                }
            });

            notificationPref.setOnPreferenceChangeListener(this);
            // With a supported list the index is a list position; otherwise it is the raw state,
            // clamped to 1 when out of range and not on the legacy path.
            int index = getNotificationModeIndex();
            // An index past the entries, possible on the legacy path, leaves the stored value
            // untouched.
            if (index < notificationPref.getEntryValues().length) {
                notificationPref.setValue(notificationPref.getEntryValues()[index].toString());
            }

            // Restricted spaces and spaces whose ss_no_space_notifications cannot be modified get
            // a read-only preference.
            notificationPref.setEnabled(
                    !spaceInfo.isRestricted()
                            && spaceInfo.canModify("ss_no_space_notifications"));
            if (spaceInfo.isRestricted()) {
                notificationPref.setSummary(R.string.pref_notification_summary_hidden_space);
            } else {
                // Turns the position back into a state for the summary. For example, supported [0,
                // 1, 3] with position 2 shows summary 3.
                setNotificationSummary(notificationPref, supportedNotificationStates != null
                        ? supportedNotificationStates.get(index) : index);
            }
        }
    }

    /**
     * Picks labels and values from one of three sources: the full legacy arrays, the supported
     * subset of them, or the two fixed fallback resources.
     */
    private void populateNotificationModes(ListPreference notificationPref) {
        String[] labels;
        String[] summaries;
        // The legacy path applies at or below M when the first notification feature exists; both
        // arrays are then used in full.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M &&
                SystemFeatureUtils.hasFeature(context, "com.lorvadex.android.feature.cross_space_notifications")) {
            labels = getResources().getStringArray(R.array.notification_mode_labels);
            summaries = getResources().getStringArray(R.array.notification_mode_values);
        } else if (SystemFeatureUtils.hasFeature(
                context, "com.lorvadex.android.feature.cross_space_notifications.v2")
                    && supportedNotificationStates != null) {
            // Each supported state indexes the full arrays. For example, [0, 1, 3] yields the
            // labels and summaries at positions 0, 1 and 3.
            String[] allLabels =
                    getResources().getStringArray(R.array.notification_mode_labels);
            String[] allSummaries =
                    getResources().getStringArray(R.array.notification_mode_values);
            labels = new String[supportedNotificationStates.size()];
            summaries = new String[supportedNotificationStates.size()];
            for (int i = 0; i < supportedNotificationStates.size(); i++) {
                int value = supportedNotificationStates.get(i);
                labels[i] = allLabels[value];
                summaries[i] = allSummaries[value];
            }
        } else {
            // Notifications not supported, we get the values from the static array.
            labels = new String[entryLabelIds.length];
            summaries = new String[entryLabelIds.length];
            for (int i = 0; i < entryLabelIds.length; i++) {
                labels[i] = getString(entryLabelIds[i]);
                summaries[i] = getString(summaryIds[i]);
            }
        }

        // The summary strings serve as entry values, so onPreferenceChange recovers the list
        // position with findIndexOfValue on the chosen summary text.
        notificationPref.setEntries(labels);
        notificationPref.setEntryValues(summaries);
    }

    /**
     * Get the index of the notification mode to use for the Settings UI.
     */
    private int getNotificationModeIndex() {
        // This starts as the stored state value; the branches below may turn it into a list
        // position.
        int index = spaceManager.getCrossSpaceNotificationState(spaceInfo.getUserHandle());
        // The legacy case (at or below M with the first feature) returns the stored state
        // unchanged, which also serves as the entry index.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M
                || !SystemFeatureUtils.hasFeature(context,
                "com.lorvadex.android.feature.cross_space_notifications")) {
            if (supportedNotificationStates != null) {
                // Maps the state to its position. For example, with [0, 1, 3], state 3 gives 2,
                // while state 2 is missing and falls back to the position of 1, which is 1.
                index = supportedNotificationStates.indexOf(index);
                if (index == -1) {
                    index = supportedNotificationStates.indexOf(
                            new Integer(1));
                }
            } else {
                // If the feature is not enabled on the API older 6.0,
                // or not enabled on the newer API, give us the default
                // value, BADGE_ONLY.
                if (index >= entryLabelIds.length || index < 0) {
                    index = 1;
                }
            }
        }
        return index;
    }

    private void setupExitOnSleepPref() {
        // Space 0 is skipped because initMainPreferences already removed this preference for the
        // owner.
        if (spaceInfo.spaceId != 0) {
            ListPreference exitOnSleep = (ListPreference) findPreference("pref_exit_on_sleep");
            if (exitOnSleep != null) {
                exitOnSleep.setOnPreferenceChangeListener(this);
                // The stored delay is a long, cast to int to search the integer option array.
                long exitOnSleepDelay = spaceManager.getSpaceExitOnSleepDelay(spaceInfo.getUserHandle());
                int[] timeoutOptions = getResources().getIntArray(R.array.exit_on_sleep_integer_values);
                // Arrays.binarySearch needs exit_on_sleep_integer_values sorted ascending. A stored
                // value that no option lists shows as the longest option below it, or the first.
                int index = Arrays.binarySearch(timeoutOptions, (int) exitOnSleepDelay);
                // For example, options {0, 30, 60} and a stored 45 give -3, then 3 - 2 = 1, so 30
                // is shown. A stored value below every option gives -1, which is clamped to 0.
                if (index < 0) {
                    index = Math.max(-index - 2, 0);
                }
                // Requires the preference's entry values to be index-parallel with
                // exit_on_sleep_integer_values.
                exitOnSleep.setValue(exitOnSleep.getEntryValues()[index].toString());
                setExitOnSleepSummary(exitOnSleep, index);
            }
        }
    }

    private void setupCameraAccessPref() {
        ListPreference cameraAccessPref = (ListPreference) findPreference("ss_no_camera_access");
        if (cameraAccessPref != null) {
            cameraAccessPref.setOnPreferenceChangeListener(this);

            // Position 0 means blocked and position 1 means allowed; onPreferenceChange uses the
            // same meaning when the user picks a position.
            int index = isCameraAccessBlocked() ? 0 : 1;
            cameraAccessPref.setValueIndex(index);

            setCameraAccessSummary(cameraAccessPref, index);
        }
    }
    /**
     * Iterates every known restriction key, skipping those not on this screen, and sets each
     * preference's shown state and enabled state from spaceInfo.
     */
    private void applyRestrictionState() {
        Preference preference;
        for (String key : Restrictions.getAllRestrictions()) {
            preference = findPreference(key);

            if (preference == null) {
                continue;
            }
            // Preferences that already have a listener keep it; all others route changes through
            // onPreferenceChange.
            if (preference.getOnPreferenceChangeListener() == null) {
                preference.setOnPreferenceChangeListener(this);
            }

            // A preference whose feature check fails is left as it is instead of being synced.
            SettingsDetail preferenceDetail = restrictionChecks.get(preference.getKey());
            if (preferenceDetail != null) {
                if (!preferenceDetail.isAvailable()) {
                    continue;
                }
            }

            if (preference instanceof SwitchPreference) {
                SwitchPreference switchPref = (SwitchPreference) preference;
                boolean isRestrictionApplied;
                // For unknown sources the applied state comes from isUnknownSourcesAllowed rather
                // than from the space's restriction set.
                if (key.equals("no_install_unknown_sources")) {
                    // For unknown sources, the state comes from the space manager.
                    isRestrictionApplied = !spaceManager.isUnknownSourcesAllowed(
                            spaceInfo.getUserHandle());
                } else {
                    isRestrictionApplied = spaceInfo.hasRestriction(key);
                }

                // The no_install_unknown_sources switch depends on the no_install_apps switch.
                if (preference.getKey().equals("no_install_unknown_sources")) {
                    SwitchPreference installApps = (SwitchPreference) findPreference("no_install_apps");
                    // For example, an applied "ensure" restriction shows as checked, while an
                    // applied ordinary restriction shows as unchecked, since such a switch means
                    // "allowed".
                    switchPref.setChecked(Restrictions.isEnsureRestriction(key)
                            == isRestrictionApplied);
                    switchPref.setEnabled(spaceInfo.canModify(key));

                    // Keep this setting off and disabled if the no_install_apps switch is off.
                    if (!installApps.isChecked()) {
                        switchPref.setChecked(false);
                        switchPref.setEnabled(false);
                    }

                    // The shared enable and check logic below is skipped for unknown sources,
                    // because it was already handled above.
                    continue;
                }

                // Same rule as above: checked exactly when "is ensure" and "is applied" agree.
                switchPref.setChecked(Restrictions.isEnsureRestriction(key)
                        == isRestrictionApplied);
                switchPref.setEnabled(spaceInfo.canModify(key));
            }
            if (preference instanceof ListPreference) {
                ListPreference listPref = (ListPreference) preference;

                // Only the camera list is enabled from canModify, but every ListPreference reached
                // here gets the camera state index and summary.
                if (key.equals("ss_no_camera_access")) {
                    listPref.setEnabled(spaceInfo.canModify(key));
                }
                int index = isCameraAccessBlocked() ? 0 : 1;
                listPref.setValueIndex(index);
                setCameraAccessSummary(listPref, index);
            }
        }
        // Enabled unconditionally once every restriction has been applied.
        PreferenceScreen prefsMain = (PreferenceScreen) findPreference("prefs_main");
        prefsMain.setEnabled(true);
    }

    /**
     * Summary and dialog text both take the current name, so reopening the name dialog starts from
     * it.
     */
    protected void updateSpaceNameSummary() {
        String newSpaceName = spaceInfo.name;
        EditTextPreference prefSpaceName = (EditTextPreference) findPreference("pref_space_name");
        prefSpaceName.setSummary(newSpaceName);
        prefSpaceName.setText(newSpaceName);
    }

    /**
     * The preference framework starts the attached intent on click, passing the space ID to
     * SpaceIconActivity.
     */
    public void setupSpaceIcon(int spaceId) {
        Preference spaceIcon = findPreference("pref_space_icon");
        spaceIcon.setSummary(R.string.pref_space_icon_summary);
        Intent intent = new Intent(getActivity(), SpaceIconActivity.class);
        intent.putExtra("extra_space_id", spaceId);
        spaceIcon.setIntent(intent);
    }

    /**
     * DetailsView callback; enabled comes from the caller, but the one matched manufacturer hides
     * the icon preference regardless.
     */
    @Override
    public void setSpaceIconEnabled(boolean enabled) {
        Preference spaceIcon = findPreference("pref_space_icon");
        spaceIcon.setEnabled(enabled);

        // Icon selection is disabled on Karbonn devices.
        if (Build.MANUFACTURER.equalsIgnoreCase("Karbonn")) {
            spaceIcon.setVisible(false);
        }
    }

    /**
     * Returning true lets the preference keep the new value, while false rejects it. Most paths
     * write to SpaceManager before returning.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (spaceInfo == null) {
            Log.e(TAG, "Invalid spaceInfo info");
            return false;
        }

        String spaceName;
        // Matched by identity against the name preference; a new name is written directly with no
        // empty check here.
        if (preference == findPreference("pref_space_name")) {
            spaceName = (String) newValue;
            spaceManager.setSpaceName(
                    spaceInfo.getUserHandle(),
                    spaceName);
            return true;
        }
        String key = preference.getKey();
        if (preference instanceof SwitchPreference) {
            SwitchPreference pref = (SwitchPreference) preference;
            boolean selected = (boolean) newValue;
            boolean ensureRestriction = Restrictions.isEnsureRestriction(key);

            // A change to the state already shown is accepted without writing anything.
            if (pref.isChecked() == selected) {
                return true;
            }

            // The fingerprint switch is not a space restriction, so it leaves before the
            // restriction logic below.
            if (key.equals("pref_fingerprint_switch")) {
                return applyFingerprintSwitch(selected);
            }

            // For example, turning on an ordinary restriction switch clears it, because on means
            // allowed, and turning off an "ensure" switch also clears it.
            if (selected && !ensureRestriction || !selected && ensureRestriction) {
                // The new switch state means the restriction is no longer applied.
                if (DEBUG) Log.d(TAG, "clearSpaceRestriction for key: " + key);
                spaceManager.clearSpaceRestriction(key, spaceInfo.getUserHandle());
                // Clearing no_add_user makes the dependent add-space switch editable again.
                if (key.equals("no_add_user")) {
                    SwitchPreference addSpacePref =
                            (SwitchPreference) findPreference("ss_disallow_add_space");
                    addSpacePref.setEnabled(true);
                } else if (key.equals("no_install_apps")) {
                    // Allowing app installs makes unknown sources available again.
                    if (spaceInfo.canModify("no_install_unknown_sources")) {
                        findPreference("no_install_unknown_sources").setEnabled(true);
                    }
                } else if (key.equals(
                        "ss_disallow_bluetooth")) {
                    // Bluetooth is controlled by a pair of restrictions, so no_config_bluetooth is
                    // cleared together with ss_disallow_bluetooth.
                    spaceManager.clearSpaceRestriction(
                            "no_config_bluetooth",
                            spaceInfo.getUserHandle());
                }
            } else {
                // The new switch state means the restriction is applied.
                if (DEBUG) Log.d(TAG, "addSpaceRestriction for key: " + key);
                spaceManager.addSpaceRestriction(key, spaceInfo.getUserHandle());
                if (key.equals("no_add_user")) {
                    SwitchPreference dependent =
                            (SwitchPreference) findPreference(
                                    "ss_disallow_add_space");
                    // The recursive call routes the dependent's change through this method so its
                    // restriction is written too. If the dependent is already unchecked, the early
                    // equality return makes the call a no-op.
                    onPreferenceChange(dependent, Boolean.valueOf(false));
                    dependent.setChecked(false);
                    dependent.setEnabled(false);
                } else if (key.equals("no_install_apps")) {
                    // Disable unknown sources as well in case it was enabled before.
                    SwitchPreference dependent = (SwitchPreference) findPreference("no_install_unknown_sources");
                    // Same pattern as for add-space: the unknown-sources change is written through
                    // this method first, then that switch is forced off and locked.
                    onPreferenceChange(dependent, Boolean.valueOf(false));
                    dependent.setChecked(false);
                    dependent.setEnabled(false);
                } else if (key.equals(
                        "ss_disallow_bluetooth")) {
                    // Mirrors the clear branch: applying ss_disallow_bluetooth also applies
                    // no_config_bluetooth.
                    spaceManager.addSpaceRestriction(
                            "no_config_bluetooth",
                            spaceInfo.getUserHandle());
                }
            }
        } else if (preference instanceof ListPreference) {
            ListPreference listPref = (ListPreference) preference;
            // The position is recovered from the value string, which for notifications is the
            // summary text set in populateNotificationModes.
            int value = listPref.findIndexOfValue(
                    (String) newValue);

            if (key.equals("pref_cross_space_notifications")) {
                if (supportedNotificationStates != null) {
                    // Translates the list position into the stored state, for example position 2
                    // in [0, 1, 3] becomes state 3.
                    value = supportedNotificationStates.get(value);
                }
                spaceManager.setCrossSpaceNotificationState(spaceInfo.getUserHandle(),
                        value);
                setNotificationSummary(listPref, value);
            } else if (key.equals("pref_exit_on_sleep")) {
                int endTimes[] =
                        getResources().getIntArray(
                                R.array.exit_on_sleep_integer_values);
                // The position selects the delay from the integer array, which must line up with
                // the entry values.
                spaceManager.setSpaceExitOnSleepDelay(
                        spaceInfo.getUserHandle(),
                        endTimes[value]);
                setExitOnSleepSummary(listPref, value);
            } else if (key.equals("ss_no_camera_access")) {
                setCameraAccessSummary(listPref, value);
                // Position 0 blocks the camera by adding the restriction and setting camera mode
                // 2; any other position clears it and sets mode 0.
                if (value == 0) {
                    spaceManager.addSpaceRestriction(key, spaceInfo.getUserHandle());
                    spaceManager.setCameraMode(spaceInfo.getUserHandle(), 2);
                } else {
                    spaceManager.clearSpaceRestriction(key, spaceInfo.getUserHandle());
                    spaceManager.setCameraMode(spaceInfo.getUserHandle(), 0);
                }
                // Shown after every camera change; showRebootRequiredDialog does nothing at or
                // below M.
                showRebootRequiredDialog();
            }
        } else {
            // Only the name, switch and list preferences are handled; any other preference type
            // rejects its change.
            return false;
        }

        return true;
    }

    private boolean isCameraAccessBlocked() {
        // Camera mode 2 is the blocked mode, the value the camera branch of onPreferenceChange
        // writes.
        return spaceManager.getCameraMode(spaceInfo.getUserHandle()) == 2;
    }

    private void setNotificationSummary(ListPreference listPref, int value) {
        // Summaries are skipped on devices matched by SystemPropertyUtils.isXiaomiDevice. Here value
        // indexes notification_mode_values directly.
        if (!SystemPropertyUtils.isXiaomiDevice()) {
            listPref.setSummary(getResources().getStringArray(
                    R.array.notification_mode_values)[value]);
        }
    }

    /**
     * Summaries come from camera_access_labels, indexed by the same position: 0 blocked, 1
     * allowed.
     */
    private void setCameraAccessSummary(ListPreference listPref, int value) {
        if (!SystemPropertyUtils.isXiaomiDevice()) {
            listPref.setSummary(getResources().getStringArray(
                    R.array.camera_access_labels)[value]);
        }
    }

    @SuppressLint("StringFormatInvalid")
    private void setExitOnSleepSummary(ListPreference listPref, int value) {
        // Puts the chosen delay label into the title, not the summary, through a format string.
        listPref.setTitle(getString(R.string.pref_space_mgmt_exit_on_sleep_title,
                getResources().getStringArray(
                        R.array.exit_on_sleep_values)[value]));
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (spaceInfo == null) {
            Log.e(TAG, "Invalid spaceInfo info");
        } else if (preference != null) {
            // Keys are matched in order, and a non-null preference with an unmatched key is still
            // reported as handled.
            if ("pref_cross_space_sim_cards".equals(preference.getKey())) {
                // cross space SIM Card
                requestPhoneStatePermission();
            } else if ("pref_connections_private_apns".equals(preference.getKey())) {
                showApnSettings();
            } else if ("pref_register_owner_space".equals(preference.getKey())) {
                startRegisterOwnerQrScan();
            } else if ("pref_delete_user_data".equals(preference.getKey())) {
                // Dialog 2 is the delete-data confirmation and dialog 1 the space removal
                // confirmation; both are built by createDialog.
                showDialog(2);
            } else if ("pref_delete_space".equals(preference.getKey())) {
                showDialog(1);
            }
            return true;
        }
        // Returned when spaceInfo or preference is null.
        return false;
    }

    private void showApnSettings() {
        // The APN list opens as a fragment; showFragment is inherited.
        showFragment(ApnListFragment.newInstance());
    }

    @Override
    public Dialog createDialog(int dlgCode) {
        // Stays null for codes with no case and when no activity is present.
        Dialog d = null;
        if (getActivity() == null) {
            Log.e(TAG, "unable to create dialog - no activity present");
        } else {
            AlertDialog.Builder alertDialogBuilder;
            switch (dlgCode) {
                case 1:
                    alertDialogBuilder =
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.space_confirm_remove_title)
                                    .setMessage(R.string.space_confirm_remove_message)
                                    .setPositiveButton(R.string.space_remove_button,
                                            new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Switches to the owner first when another space is
                                            // current, then pops this page and removes the space.
                                            if (!spaceManager.isCurrentSpaceOwner()) {
                                                spaceManager.switchSpace(UserHandleUtils.getOwnerHandle());
                                            }
                                            getFragmentManager().popBackStack();
                                            spaceManager.removeSpace(UserHandleUtils.getUserHandle(spaceInfo.spaceId));
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null);

                    d = alertDialogBuilder.create();

                    break;
                case 2:
                    final AlertDialog.Builder builder =
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(R.drawable.ic_warning_black)
                                    .setTitle(R.string.delete_user_data_title);

                    // A stopped space gets only an explanation and a cancel button, so deletion
                    // can only be confirmed on a running space.
                    if (!spaceManager.isSpaceRunning(spaceInfo.getUserHandle())) {
                        builder
                                .setMessage(R.string.delete_user_data_while_stopped_not_supported)
                                .setNegativeButton(android.R.string.cancel, null);
                    } else {
                        builder
                                .setMessage(R.string.confirm_delete_user_data_message)
                                .setPositiveButton(R.string.confirm_delete_user_data_button,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                deleteUserData();
                                            }
                                        })
                                .setNegativeButton(android.R.string.cancel, null);
                    }
                    d = builder.create();
                    break;
                case 3:
                    alertDialogBuilder =
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.pref_space_mgmt_auto_clean_title)
                                    .setMessage(R.string.space_confirm_auto_clean_message)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Confirming dialog 3 applies the auto-clean
                                            // restriction to the shown space.
                                            spaceManager.addSpaceRestriction(
                                                    "ss_ensure_space_auto_clean",
                                                    spaceInfo.getUserHandle());
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null);
                    d = alertDialogBuilder.create();
                    break;
                case 4:
                    // Captured before building, so the settings launch below does not depend on
                    // the fragment still being attached.
                    final Context activity = getActivity();

                    AlertDialog.Builder permissionDialogBuilder = new AlertDialog.Builder(activity)
                            .setCancelable(false)
                            .setTitle(R.string.permission_disabled_title)
                            .setMessage(R.string.permission_disabled_read_phone_state_msg)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Launch the settings screen
                                            Intent intent = new Intent();
                                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                                            // A "package:" URI makes the app details screen open
                                            // for this app, where the denied permission can be
                                            // granted.
                                            intent.setData(Uri.parse("package:" +
                                                    activity.getPackageName()));
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                            activity.startActivity(intent);
                                        }
                                    })
                            .setNegativeButton(android.R.string.cancel, null);

                    d = permissionDialogBuilder.create();

                    break;
                case 5:
                case 6:
                case 7:
                    // Codes 5 to 7 share one layout; only the message differs, chosen by
                    // getFingerprintPromptId.
                    d = new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.pref_fingerprint_switch_title)
                            .setMessage(getFingerprintPromptId(dlgCode))
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    break;
                default:
                    break;
            }
        }
        return d;
    }

    private void onPermissionGranted() {
        // Reached only from the grant callback in requestPhoneStatePermission.
        showFragment(new PhoneAccountListFragment());
    }

    private void deleteUserData() {
        // Guarded on spaceManager, which is only set in onCreatePreferences.
        if (spaceManager != null) {
            spaceManager.deleteSpaceUserData(spaceInfo.getUserHandle());
        }
    }

    /**
     * Reports the space ID and action to the caller as an OK result, then finishes; the return
     * value is always true.
     */
    private boolean finishWithAction(String action) {
        final Intent result = new Intent();
        result.putExtra("extra_space_id", spaceInfo.spaceId);
        result.putExtra("extra_space_action", action);
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
        return true;
    }

    /**
     * Request the permission READ_PHONE_STATE on runtime permissions enabled.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestPhoneStatePermission() {
        // On grant, the flag resets and the SIM list opens. On a denial where shouldShowRequestPermissionRationale returns false,
        // the first time only sets the flag; a later such denial shows dialog 4.
        new PermissionRequestFragment()
                .showIn(getActivity())
                .withPermissions(new String[] { Manifest.permission.READ_PHONE_STATE })
                .onGrantedCallback(new Runnable() {
                    @Override
                    public void run() {
                        // The flag resets so a later denial starts counting again from the first
                        // one.
                        permissionRequested = false;
                        onPermissionGranted();
                    }
                })
                .onDeniedCallback(new Runnable() {
                    @Override
                    public void run() {
                        Log.e(getClass().getSimpleName(), "Unable to request permission");
                        // A denial that still allows a rationale changes nothing here.
                        if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                            if (permissionRequested) {
                                showDialog(4);
                            } else {
                                permissionRequested = true;
                            }
                        }
                    }
                })
                .requestPermissions();
    }

    private void startRegisterOwnerQrScan() {
        // A network connection is required before scanning, since the scanned code is resolved in
        // onActivityResult.
        if (!new ConnectivityNetworkChecker(getActivity()).isConnected()) {
            Toast.makeText(getActivity(), R.string.toast_no_network,
                    Toast.LENGTH_LONG).show();
        } else {
            final Intent scanQr = SystemPropertyUtils.createQrScanIntent(getActivity(),
                    getResources().getString(R.string.qr_code_message));
            // A null intent means no QR scanner is available, so the user gets an informational
            // dialog instead.
            if (scanQr == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.no_qr_scanner_title)
                        .setMessage(R.string.no_qr_scanner_message)
                        .setPositiveButton(R.string.button_continue, null);
                builder.show();
            } else {
                // The code 711 is matched in onActivityResult.
                startActivityForResult(scanQr, 711);
            }
        }
    }

    private boolean applyFingerprintSwitch(boolean newState) {
        // On success, enabling shows reminder dialog 5 and disabling shows nothing. On failure the
        // switch is set back and dialog 6 or 7 follows, for a failed enable or a failed disable.
        if (spaceManager.setFingerprintSwitchMode(newState)) {
            if (newState) {
                showDialog(5);
            }
        } else {
            SwitchPreference pref = (SwitchPreference) findPreference("pref_fingerprint_switch");
            pref.setChecked(!newState);
            if (newState) {
                showDialog(6);
            } else {
                showDialog(7);
            }
        }
        // Always accepts the change.
        return true;
    }

    private int getFingerprintPromptId(int dialogCode) {
        int promptResId;
        // Code 5, and any other code not listed below, gets the unique-finger reminder.
        switch (dialogCode) {
            case 6:
                promptResId = R.string.delete_fingerprints_enable_switch_prompt;
                break;
            case 7:
                promptResId = R.string.delete_fingerprints_disable_switch_prompt;
                break;
            default:
                promptResId = R.string.unique_finger_reminder;
        }
        return promptResId;
    }

    private void setupFingerprintSwitch() {
        // Without the feature the switch stays in its XML state and gets no listener from here.
        if (SystemFeatureUtils.hasFeature(context, "com.lorvadex.android.feature.fingerprint_switch")) {
            SwitchPreference pref = (SwitchPreference) findPreference("pref_fingerprint_switch");
            if (pref != null) {
                // The switch state is read from isFingerprintSwitchOn on every return to the
                // page.
                pref.setChecked(spaceManager.isFingerprintSwitchOn());
                pref.setEnabled(true);
                pref.setOnPreferenceChangeListener(this);
            }
        }
    }

    private boolean removePreference(String preferenceKey) {
        return removePreference(findPreference(preferenceKey));
    }

    /**
     * Returns true only when a parent was found and the preference removed; null input or a
     * missing parent are logged and return false.
     */
    private boolean removePreference(Preference preference) {
        boolean success = false;
        if (preference == null) {
            Log.w(TAG, "removePreference - preference is null");
        } else {
            PreferenceGroup parent = findParentGroup(getPreferenceScreen(), preference);
            if (parent == null) {
                Log.w(TAG, "removePreference - parent of preference "
                        + preference.getKey() + " is null.");
            } else {
                parent.removePreference(preference);
                // An emptied parent is removed from the screen root as well.
                if (parent.getPreferenceCount() == 0) {
                    // Remove the empty group
                    getPreferenceScreen().removePreference(parent);
                }
                success = true;
            }
        }

        return success;
    }

    /**
     * Depth-first search by identity; returns the first group that directly holds the preference,
     * or null when none does.
     */
    private PreferenceGroup findParentGroup(PreferenceGroup root, Preference preference) {
        PreferenceGroup parentPreferenceGroup = null;

        for (int i = 0; i < root.getPreferenceCount(); i++) {
            Preference preferenceChild = root.getPreference(i);
            if (preferenceChild == preference) {
                return root;
            }

            // Recurses only into groups and stops at the first subtree that finds the preference.
            if (PreferenceGroup.class.isInstance(preferenceChild)) {
                PreferenceGroup group = findParentGroup(
                        (PreferenceGroup) preferenceChild, preference);
                if (group != null) {
                    parentPreferenceGroup = group;
                    break;
                }
            }
        }
        return parentPreferenceGroup;
    }

    /**
     * Informs the user that a reboot is required.
     */
    private void showRebootRequiredDialog() {
        // At or below M no dialog is shown.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setTitle(R.string.dialog_title_reboot_required)
                    .setMessage(R.string.dialog_body_reboot_required)
                    .setPositiveButton(R.string.dialog_body_reboot_button_ok, null)
                    .show();
        }
    }

    /**
     * Only the name preference gets the custom dialog; every other dialog preference uses the
     * default dialog.
     */
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // Avoid opening the dialog twice
        if (getFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG") == null) {
            DialogFragment dialogFragment = null;
            if (preference instanceof EditTextPreference) {
                dialogFragment = SpaceNameDialogFragment.newInstance(preference.getKey(), spaceInfo.getUserHandle());
            } else {
                super.onDisplayPreferenceDialog(preference);
            }

            if (dialogFragment != null) {
                // The target fragment lets the dialog find its preference through the key
                // argument.
                dialogFragment.setTargetFragment(this, 0);
                dialogFragment.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            }
        }
    }

    private void hideAddSpacePrefs() {
        // Hide the add-user preferences for the owner space or when the current user is not the owner
        if (spaceInfo.isOwnerSpace() || !UserHandleUtils.isCurrentUserOwner()) {
            removePreference(findPreference("no_add_user"));
            removePreference(findPreference("ss_disallow_add_space"));
        }
    }

    /**
     * Name editor that replaces the default OK behaviour so empty names are refused and the name
     * is written through SpaceManager.
     */
    public static class SpaceNameDialogFragment extends EditTextPreferenceDialogFragmentCompat {
        public static SpaceNameDialogFragment newInstance(String key, UserHandle userHandle) {
            SpaceNameDialogFragment fragment = new SpaceNameDialogFragment();
            final Bundle b = new Bundle();
            // "key" is the argument the preference dialog superclass uses to find its preference.
            b.putString("key", key);
            b.putParcelable("ARG_USER_HANDLE", userHandle);
            fragment.setArguments(b);
            return fragment;
        }

        @Override
        protected void onBindDialogView(View view) {
            super.onBindDialogView(view);

            final UserHandle userHandle =
                    (UserHandle) getArguments().get("ARG_USER_HANDLE");

            final EditText editText = view.findViewById(android.R.id.edit);
            // Capitalises sentences; the filter below enforces the length limit as the user types.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            // max length 128
            editText.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(128) });
            // The OK override is installed when the field gains focus, since the dialog's buttons
            // are reachable through getDialog by then.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        final AlertDialog dialog =
                                (AlertDialog) getDialog();

                        int width = ViewGroup.LayoutParams.MATCH_PARENT;
                        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        // Widens the dialog to full width with wrapped height whenever the field
                        // gains focus.
                        dialog.getWindow().setLayout(width, height);

                        ((EditText) v).selectAll();

                        // Replacing the click listener stops the default dismiss, so an empty name
                        // leaves the dialog open with an error.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        /* clicking the OK button changes space name..don't close if
                                        input is empty */

                                        String newSpaceName = editText.getText().toString();

                                        if (TextUtils.isEmpty(newSpaceName)) {
                                            editText.setError(getResources()
                                                    .getString(R.string.space_setup_wizard_empty_name));
                                        } else {
                                            // Writes the name through SpaceManager directly rather
                                            // than through onPreferenceChange, then dismisses.
                                            SpaceAppLibrary.getSpaceManager(getContext())
                                                    .setSpaceName(userHandle, newSpaceName);
                                            dialog.dismiss();
                                        }
                                    }
                                });
                    }
                }
            });
        }
    }
}
