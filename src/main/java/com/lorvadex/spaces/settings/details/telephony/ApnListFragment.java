/*
 * Shows the stored APN as a single row that opens ApnEditFragment, or opens the editor for a new
 * APN when nothing is stored. The receiver registered in onCreate listens for the editor's save,
 * delete and refresh broadcasts. It turns them into handler messages: 1 rebuilds the list through
 * refreshList and 2 leaves the screen. The list is rebuilt on the first onResume only; after a
 * pause, updates arrive through these broadcasts.
 */
package com.lorvadex.spaces.settings.details.telephony;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceGroup;
import android.text.TextUtils;
import android.util.Log;

import com.lorvadex.spaces.R;
import com.lorvadex.spaces.settings.details.BaseDetailsFragment;

/**
 * Fragment to show a list of APN configurations.
 */
public class ApnListFragment extends BaseDetailsFragment {

    public static ApnListFragment newInstance() {
        return new ApnListFragment();
    }

    // Message 1 refreshes the list, message 2 leaves the screen.
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    refreshList();
                    break;
                case 2:
                    // Leaving goes through the activity's normal back handling, while attached.
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * A saved APN refreshes the row and a deleted one leaves the screen; a refresh leaves when
     * nothing is stored and otherwise rebuilds the row.
     */
    private final BroadcastReceiver apnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                switch (action) {
                    case "com.lorvadex.android.intent.ACTION_PRIVATE_APN_SAVED":
                        postMessage(1);
                        break;
                    case "com.lorvadex.android.intent.ACTION_PRIVATE_APN_DELETED":
                        postMessage(2);
                        break;
                    case "com.lorvadex.android.intent.ACTION_APN_LIST_REFRESH":
                        if (repository.loadApn() == null)
                            postMessage(2);
                        else
                            postMessage(1);
                        break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * Set on the first pause and never cleared, so onResume rebuilds the list only before the
     * fragment has ever been paused.
     */
    private boolean paused;
    private ApnPrefsManager repository;
    private PreferenceGroup apnGroup;
    private ApnPrefsManager.ApnEntry currentApn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        paused = false;
        repository = ApnPrefsManager.getInstance(getActivity());
        addPreferencesFromResource(R.xml.private_apn_list);
        apnGroup = (PreferenceGroup) findPreference("private_apn_list");

        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction("com.lorvadex.android.intent.ACTION_APN_LIST_REFRESH");
        iFilter.addAction("com.lorvadex.android.intent.ACTION_PRIVATE_APN_SAVED");
        iFilter.addAction("com.lorvadex.android.intent.ACTION_PRIVATE_APN_DELETED");
        // Paired with the unregister in onDestroy, so the list still hears the editor it opened.
        getActivity().registerReceiver(apnReceiver, iFilter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The current entry is reloaded on every resume, even when the list itself is not rebuilt.
        currentApn = repository.loadApn();
        if (!paused) {
            paused = false;
            refreshList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getActivity().unregisterReceiver(apnReceiver);
        }catch (IllegalArgumentException exception){
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, and that case is only logged.
            Log.e("ApnListFragment", "mApnBroadcastReceiver was never registered", exception);
        }
    }

    private void postMessage(int what) {
        // Dropping a queued message with the same code first collapses a burst of broadcasts into
        // one refresh or one exit.
        handler.removeMessages(what);
        handler.sendEmptyMessage(what);
    }

    private void refreshList() {
        // A message handled after the fragment is detached does nothing.
        if (getActivity() == null) {
            return;
        }
        currentApn = repository.loadApn();
        if (currentApn == null) {
            // With no stored APN, the list opens the editor for a new one (uid -1, editable).
            openEditor(-1L, false);
        } else {
            // The group is cleared before adding, so repeated refreshes keep exactly one row.
            apnGroup.removeAll();
            apnGroup.setOrderingAsAdded(true);
            final long apnId = repository.getApnUid(currentApn);
            final boolean fromPolicy = repository.isFromPolicy(currentApn);
            Preference apnPref = new Preference(getActivity(), null);
            apnPref.setLayoutResource(R.layout.preference_row);
            apnPref.setWidgetLayoutResource(R.layout.preference_details_widget);
            // The row key is "id=" plus the uid, for example "id=7".
            apnPref.setKey("id=" + apnId);
            apnGroup.addPreference(apnPref);
            apnPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The uid and policy flag were read when the row was built, so a click opens
                    // the editor for that entry, read-only if it came from policy.
                    openEditor(apnId, fromPolicy);
                    return true;
                }
            });
            apnPref.setTitle((String) currentApn.get("apn_key_name"));
            // The summary is always the "on" text, since the editor keeps the enabled switch on.
            apnPref.setSummary(R.string.apn_enabled_state_on);
        }
    }

    private void openEditor(long apnId, boolean fromPolicy) {
        showFragment(ApnEditFragment.newInstance(apnId, fromPolicy));
    }
}
