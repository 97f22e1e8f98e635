/*
 * Lists each phone handle reported by the SpaceManager as a row in one preference category, sorted
 * with SIM subscriptions first, and opens PhoneConfigFragment for the tapped row. The rows are
 * rebuilt on every resume and on each later subscription-change callback: the numbered rows are
 * removed, then fresh ones are added with keys and order counting up from 100. A row with an empty
 * label is shown disabled and schedules another rebuild two seconds later on the main-looper
 * handler. The handle and any config intent reach the detail screen as preference extras, which
 * onPreferenceStartFragment hands over as fragment arguments.
 */
package com.lorvadex.spaces.settings.details.telephony;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.view.ContextThemeWrapper;
import android.telecom.PhoneAccount;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorvadex.android.ssm.PhoneHandle;
import com.lorvadex.android.ssm.SpaceManager;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.SpacesFactory;
import com.lorvadex.spaces.features.impl.RecyclerPaddingReset;
import com.lorvadex.spaces.settings.BaseSettingsFragment;
import com.lorvadex.spaces.settings.details.common.CommonUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PhoneAccountListFragment extends BaseSettingsFragment
    implements Preference.OnPreferenceChangeListener, PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

  /**
   * Holds every account row; it is set in onCreatePreferences, so refreshAccounts can only run
   * after that.
   */
  private PreferenceCategory accountCategory;
  SpaceManager manager;
  /**
   * Main-looper handler, used only for the delayed rebuild posted from createAccountScreen.
   */
  private Handler handler;
  // Make sure we are not receiving a change callback during initialization.
  private SubscriptionManager.OnSubscriptionsChangedListener subscriptionsListener;
  private SubscriptionManager subscriptionManager;

  @Override
  public void onActivityCreated(Bundle bundle) {
    super.onActivityCreated(bundle);
    if (getView() != null && getView() instanceof LinearLayout) {
      // Only a LinearLayout root gets its recycler padding reset; any other root is left
      // unchanged.
      new RecyclerPaddingReset().resetPadding((LinearLayout) getView());
    }
  }

  @SuppressLint("NewApi")
  @Override
  public void onCreatePreferences(Bundle bundle, String rootKey) {
    // Created before any row is built, since createAccountScreen may post to it.
    handler = new Handler(Looper.getMainLooper());

    manager = SpacesFactory.getSpaceManager(getActivity());

    subscriptionManager = SubscriptionManager.from(getActivity());
    // Ignores exactly the first callback after registration; later ones rebuild the account rows
    // when isResumed() holds.
    subscriptionsListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
      boolean initialized = false;

      @Override
      public void onSubscriptionsChanged() {
        if (initialized) {
          if (isResumed()) {
            refreshAccounts();
          }
        } else {
          initialized = true;
        }
      }
    };
    subscriptionManager.addOnSubscriptionsChangedListener(subscriptionsListener);

    addPreferencesFromResource(R.xml.pref_phone_account_list);

    // Every later refresh adds to and removes from this category, so the key must exist in the
    // inflated resource.
    accountCategory = (PreferenceCategory) findPreference("key_phone_accounts");

    CommonUtils.applyAnimation(getActivity(), R.animator.slide_in_left);
  }


  @SuppressLint("RestrictedApi")
  @Override
  public View onCreateView(LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState) {
    // The clone keeps the original inflater but uses the dark background theme, so the whole list
    // view inflates with that style.
    LayoutInflater themedInflater = inflater.cloneInContext(
        new ContextThemeWrapper(getActivity(), R.style.DarkBackgroundTheme));

    return super.onCreateView(themedInflater, container, savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();

    // Rebuilds from the current handle list each time the fragment resumes.
    refreshAccounts();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Paired with the registration in onCreatePreferences.
    subscriptionManager.removeOnSubscriptionsChangedListener(subscriptionsListener);
  }

  private void refreshAccounts() {
    // Old rows go first so the new rows can reuse the keys from 100 upward without clashing.
    removeStaleAccountPrefs();

    List<PhoneHandle> phoneAccounts = manager.getPhoneHandles();

    populateAccounts(phoneAccounts);
  }

  @Override
  public Fragment getCallbackFragment() {
    return this;
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    // Accepts every change without acting on it.
    return true;
  }

  private void removeStaleAccountPrefs() {

    // Runs once per row; e.g. 4 rows are removed by the keys 100 to 103, the numbering
    // populateAccounts assigns.
    int i = accountCategory.getPreferenceCount();
    int key = 100;
    while (i > 0) {
      Preference accountPref = findPreference("key_phone_account_" + key);

      accountCategory.removePreference(accountPref);
      i--;
      key++;
    }
  }

  private void populateAccounts(List<PhoneHandle> accounts) {
    // Sorts the list from getPhoneHandles in place: SIM subscriptions first, then package name, then
    // label, then hash code.
    Collections.sort(accounts, new Comparator() {
      @Override
      public int compare(Object lhs, Object rhs) {
        return compareHandles((PhoneHandle) lhs, (PhoneHandle) rhs);
      }

      public int compareHandles(PhoneHandle lhs, PhoneHandle rhs) {
        int result = 0;

        // SIM subscriptions come first
        boolean lhsIsSubId = lhs.hasCapability(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION);
        boolean rhsIsSubId = rhs.hasCapability(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION);
        if (lhsIsSubId != rhsIsSubId) {
          result = lhsIsSubId ? -1 : 1;
        }
        if (result == 0) {
          // Rows with the same SIM status are ordered by the package name of their component.
          result = lhs.getComponent().getPackageName().compareTo(
              rhs.getComponent().getPackageName());
        }
        if (result == 0) {
          result = nullToEmpty(lhs.getLabel())
              .compareTo(nullToEmpty(rhs.getLabel()));
        }

        if (result == 0) {
          // Last tiebreak by hash difference; e.g. hash codes 7 and 3 give 4, so the left handle
          // sorts after the right.
          result = lhs.hashCode() - rhs.hashCode();
        }

        return result;
      }
    });

    // The same counter gives both the key suffix and the display order, matching the numbering
    // removeStaleAccountPrefs walks.
    int i = 100;
    for (PhoneHandle account : accounts) {
      PreferenceScreen accountPref = createAccountScreen(account, i);
      accountCategory.addPreference(accountPref);
      i++;
    }
  }

  private PreferenceScreen createAccountScreen(
      PhoneHandle phoneHandle,
      int i) {
    PreferenceScreen accountPref = getPreferenceManager().createPreferenceScreen(getContext());
    CharSequence label = phoneHandle.getLabel();
    phoneHandle.getSubscriptionInfo();
    // A phone id equal to "E" gets the no-SIM title and a disabled row, and no retry is scheduled.
    if (phoneHandle.getPhoneId().equals("E")) {
      accountPref.setTitle(R.string.no_sim_available);
      accountPref.setEnabled(false);
    } else if (TextUtils.isEmpty(label)) {
      accountPref.setTitle(R.string.phone_account_unknown);
      accountPref.setEnabled(false);

      // Give it some time to properly load
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (isResumed()) {
            refreshAccounts();
          }
        }
      }, 2000L);
    } else {
      accountPref.setTitle(phoneHandle.getLabel());
    }

    Drawable drawable = phoneHandle.getIcon(getActivity());
    if (drawable != null) {
      accountPref.setIcon(drawable);
    }

    // PhoneConfigFragment reads both extras; without the handle it calls getActivity().finish(), and without
    // the intent its system-call row gets setEnabled(false).
    accountPref.getExtras()
        .putParcelable("EXTRA_PHONE_HANDLE",
            phoneHandle);

    // Tapping the row reaches onPreferenceStartFragment, which instantiates this class with the
    // row's extras as arguments.
    accountPref.setFragment(PhoneConfigFragment.class.getName());

    Intent settingsIntent = phoneHandle.getConfigIntent();
    if (settingsIntent != null) {
      accountPref.getExtras().putParcelable("EXTRA_PHONE_SETTING_INTENT", settingsIntent);
    }
    // Without this key, removeStaleAccountPrefs could not find the row by name on the next
    // refresh.
    accountPref.setKey("key_phone_account_" + i);
    accountPref.setOrder(i);
    accountPref.setLayoutResource(R.layout.preference_row);

    return accountPref;
  }

  private String nullToEmpty(CharSequence value) {
    return value == null ? "" : value.toString();
  }

  @Override
  public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {

    // The fragment is built from the row's class name and extras, then shown; returning true marks
    // the tap as handled here.
    final String fragmentClass = pref.getFragment();
    final Bundle args = pref.getExtras();
    final Fragment f = Fragment.instantiate(getActivity(), fragmentClass, args);
    showFragment(f);

    return true;
  }

}
