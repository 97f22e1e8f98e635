package com.lorvadex.spaces.settings.details.telephony;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.telephony.SubscriptionManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lorvadex.android.ssm.PhoneHandle;
import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.SpaceManager;
import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.SpacesFactory;
import com.lorvadex.spaces.settings.BaseSettingsFragment;
import com.lorvadex.spaces.settings.details.common.CommonUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Detail fragment for phone configuration.
 */
public class PhoneConfigFragment extends BaseSettingsFragment implements Preference.OnPreferenceChangeListener {

  private PreferenceCategory phoneConfigCategory;
  private ListPreference assignedSpacePref;
  private ListPreference routeSmsPref;
  private Preference systemCallPref;

  private PhoneHandle phoneHandle;
  private SpaceManager manager;

  // Make sure we are not receiving a change callback during initialization.
  private SubscriptionManager.OnSubscriptionsChangedListener subscriptionsListener;
  private SubscriptionManager subscriptionManager;

  @Override
  @SuppressLint("NewApi")
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    manager = SpacesFactory.getSpaceManager(getActivity());
    subscriptionManager = SubscriptionManager.from(getActivity());
    // Swallows exactly one callback, the first after registration; each later one pops the back
    // stack when isResumed() holds.
    subscriptionsListener = new SubscriptionManager.OnSubscriptionsChangedListener() {
      boolean initialized = false;

      @Override
      public void onSubscriptionsChanged() {
        if (initialized) {
          if (isResumed()) {
            // If subscriptions changed, just navigate up.
            getFragmentManager().popBackStack();
          }
        } else {
          initialized = true;
        }
      }
    };
    subscriptionManager.addOnSubscriptionsChangedListener(subscriptionsListener);

    setHasOptionsMenu(true);

    addPreferencesFromResource(R.xml.pref_phone_config);
    setupPreferences();

    CommonUtils.applyAnimation(getActivity(), R.animator.slide_in_left);

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Paired with the registration in onCreate.
    subscriptionManager.removeOnSubscriptionsChangedListener(subscriptionsListener);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
  }

  @Override
  public void onActivityCreated(Bundle bundle) {
    super.onActivityCreated(bundle);
  }

  @Override
  public void onCreatePreferences(Bundle bundle, String rootKey) {}

  private void setupPreferences() {

    // Each key must name a preference of the cast type, or the cast throws ClassCastException.
    phoneConfigCategory = (PreferenceCategory) findPreference("key_phone_config_title");

    assignedSpacePref = (ListPreference) findPreference("key_assigned_space");
    // Both list preferences report to this fragment, whose onPreferenceChange tells them apart
    // by identity.
    assignedSpacePref.setOnPreferenceChangeListener(PhoneConfigFragment.this);

    routeSmsPref = (ListPreference) findPreference("key_route_sms_to_space");
    routeSmsPref.setOnPreferenceChangeListener(PhoneConfigFragment.this);

    systemCallPref = findPreference("key_system_call_settings");
  }

  @Override
  public void onResume() {
    super.onResume();

    // Read phoneHandle from the extras passed
    phoneHandle = getArguments().getParcelable("EXTRA_PHONE_HANDLE");
    // Without a handle nothing is filled in; getActivity().finish() is called and the method returns.
    if (phoneHandle == null) {
      Log.wtf("PhoneConfigListFragment", "Null phone handle");
      getActivity().finish();
      return;
    }

    // Set phone label
    phoneConfigCategory.setTitle(phoneHandle.getLabel());

    // Set assigned space pref
    List<String> spaceListStrings = new ArrayList<>();
    List<String> spaceListValues = new ArrayList<>();

    // Make sure we get the SpaceUser that is configured for the calling
    // (outgoing) calls for this phone.
    int defaultUserId = UserHandleUtils.getUserId(manager.getAssignedSpaceForPhone(phoneHandle));

    // We will display all spaces that are not assigned to another phone,
    // the space of this phone and space 0.
    Set<Integer> assignedSpaces = new HashSet<>();
    // Includes the space assigned to this phone as well, which is why that space is re-admitted
    // below.
    for (PhoneHandle handle : manager.getPhoneHandles()) {
      assignedSpaces.add(handle.getAssignedSpace());
    }

    // Spaces 0, 10, 11 and 12, with phones assigned to 10 and 11 and this phone resolving to 10,
    // give the list 0, 10, 12.
    for (SpaceInfo spaceInfo : manager.getSpaces()) {
      if (spaceInfo.spaceId == defaultUserId
          || !assignedSpaces.contains(spaceInfo.spaceId)
          || spaceInfo.spaceId == 0) {
        spaceListStrings.add(spaceInfo.name);
        spaceListValues.add(String.valueOf(spaceInfo.spaceId));
      }
    }

    // Labels and values come from the same loop, so index i of each array refers to the same
    // space.
    assignedSpacePref.setEntries(spaceListStrings.toArray(new CharSequence[spaceListStrings.size()]));
    assignedSpacePref.setEntryValues(spaceListValues.toArray(new CharSequence[spaceListValues.size()]));
    // This phone's own space is always kept in the list, so the selected value matches an entry
    // whenever getSpaces returns that space.
    assignedSpacePref.setValue(String.valueOf(defaultUserId));

    // set summary
    SpaceInfo spaceInfo = manager.getSpaceInfo(UserHandleUtils.getUserHandle(defaultUserId));
    // With no info for the space, the summary is left as it was.
    if (spaceInfo != null) {
      assignedSpacePref.setSummary(spaceInfo.name);
    }

    // Populate Route SMS space preference
    List<String> routeSpacesStrings = new ArrayList<>();
    List<String> routeSpacesValues = new ArrayList<>();

    // First option routes to all spaces
    routeSpacesValues.add(String.valueOf(UserHandleUtils.getUserId(
        UserHandleUtils.allUsers)));
    routeSpacesStrings.add(getResources().getString(R.string.all_spaces));

    // Populate spaces list
    for (SpaceInfo space : manager.getSpaces()) {
      routeSpacesStrings.add(space.name);
      routeSpacesValues.add(String.valueOf(space.spaceId));
    }

    routeSmsPref.setEntries(routeSpacesStrings
        .toArray(new CharSequence[routeSpacesStrings.size()]));
    routeSmsPref.setEntryValues(routeSpacesValues.toArray(new CharSequence[routeSpacesValues.size()]));

    // Set summary & assigned value
    if (phoneHandle.getSubscriptionInfo() != null) {
      routeSmsPref.setEnabled(true);
      int routeToUserId = UserHandleUtils.getUserId(
          manager.getSpaceForPhoneSms(phoneHandle));
      routeSmsPref.setValue(String.valueOf(routeToUserId));

      if (routeToUserId == UserHandleUtils.getUserId(UserHandleUtils.allUsers)) {
        routeSmsPref.setSummary(getResources().getString(R.string.all_spaces));
      } else {
        spaceInfo = manager.getSpaceInfo(UserHandleUtils.getUserHandle(routeToUserId));
        if (spaceInfo != null) {
          routeSmsPref.setSummary(spaceInfo.name);
        }
      }
    } else {
      routeSmsPref.setEnabled(false);
    }

    // Set system call intent
    Intent settings = getArguments().getParcelable("EXTRA_PHONE_SETTING_INTENT");
    if (settings != null) {
      systemCallPref.setIntent(settings);
    } else {
      systemCallPref.setEnabled(false);
    }
  }


  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    if (preference == assignedSpacePref) {
      // newValue is always one of the id strings built in onResume(), never a label, so parseInt sees
      // digits.
      int spaceId = Integer.parseInt((String) newValue);
      manager.assignPhoneToSpace(UserHandleUtils.getUserHandle(spaceId), phoneHandle);

      SpaceInfo spaceInfo = manager.getSpaceInfo(UserHandleUtils.getUserHandle(spaceId));
      if (spaceInfo != null) {
        assignedSpacePref.setSummary(spaceInfo.name);
      }
    } else if (preference == routeSmsPref) {
      // Updates this phone to assign SMS to the new user
      int routeToUserId = Integer.parseInt((String) newValue);
      // SMS routing uses setPhoneSmsToSpace, while the assigned space uses assignPhoneToSpace.
      manager.setPhoneSmsToSpace(UserHandleUtils.getUserHandle(routeToUserId), phoneHandle);

      if (routeToUserId == UserHandleUtils.getUserId(UserHandleUtils.allUsers)) {
        routeSmsPref.setSummary(getResources().getString(R.string.all_spaces));
      } else {
        SpaceInfo spaceInfo = manager.getSpaceInfo(
            UserHandleUtils.getUserHandle(routeToUserId));

        if (spaceInfo != null) {
          routeSmsPref.setSummary(spaceInfo.name);
        }
      }
    }

    // Every change is accepted; the summaries are updated by hand above.
    return true;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.phone_config_details_actions, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.help_action_item:
        showHelpDialog();
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }

    return handled;
  }

  @SuppressWarnings("deprecation")
  private void showHelpDialog() {
    Spanned helpContent = Html.fromHtml(getActivity().getString(R.string.phone_config_details_help));
    new AlertDialog.Builder(getActivity())
        .setTitle(R.string.phone_config_details_help_title)
        .setMessage(helpContent)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          // The OK button needs no action, because the dialog closes on any button press.
          public void onClick(DialogInterface dialog, int which) {
          }
        })
        .setCancelable(true)
        .setIcon(R.drawable.ic_dialog_help)
        .show();
  }
}
