/*
 * Shows the device's spaces as a preference screen, with one group of keyed rows per space inside
 * the main category. Each row key is a fixed prefix followed by the space id. A presenter is
 * created from mainCallback on the first onResume, with this fragment as its view. The presenter
 * decides which rows to add or update, and this class builds, changes and removes them through its
 * add, update, remove, enable and disable methods. Row clicks, the delete confirmation dialog and
 * an emptied back stack all lead back to presenter calls. The navigator notification switch is set
 * up separately and stored in default shared preferences.
 */
package com.lorvadex.spaces.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorvadex.android.spaceapplibrary.SpaceHelper;
import com.lorvadex.android.ssm.SpaceAttributes;
import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.datasource.impl.SpaceItem;
import com.lorvadex.spaces.navigator.NotificationService;
import com.lorvadex.spaces.passwordrecovery.PasswordRecoveryPreference;
import com.lorvadex.spaces.passwordrecovery.oauth.OAuthManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Show details for each space that is available on the device.
 */
public class SpaceSettingsFragment extends BaseSettingsFragment
	implements FragmentManager.OnBackStackChangedListener, Preference.OnPreferenceClickListener,
	View.OnClickListener, SettingsContract.SpaceListView {

	private static final String TAG = SpaceSettingsFragment.class.getSimpleName();

	public static final int CATEGORY_STATES[] = new int[] {
		0,
		1,
		2,
		3
	};

	/**
	 * Every space row is added to this category. It is set in onCreatePreferences and must exist
	 * before any add, update or remove method runs.
	 */
	private PreferenceCategory mainCategory;
	/**
	 * Null until the first onResume. Every method that calls it relies on running after that
	 * point.
	 */
	private SettingsContract.SpaceListPresenter presenter;

	/**
	 * Create an instance
	 * @return an initialized instance
	 */
	public static SpaceSettingsFragment newInstance() {
		return new SpaceSettingsFragment();
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		// The screen must be inflated first, because the findPreference calls below search it.
		setPreferencesFromResource(R.xml.space_settings, rootKey);
		mainCategory = (PreferenceCategory) findPreference("pref_main_category");
		setHasOptionsMenu(true);

		setupNavigatorNotification();
		// Pairs with onBackStackChanged, which reloads the spaces once the stack is empty.
		getFragmentManager().addOnBackStackChangedListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The presenter is created once and kept; startListening() runs on every call, paired with
		// stopListening() in onPause().
		if (presenter == null) {
			presenter = mainCallback.createPresenter(this);
		}

		presenter.startListening();

		// The progress dialog is hidden only when one is present.
		if (OAuthManager.getInstance(getActivity()).getProgressDialog() != null) {
			// make sure dialog is dismissed
			OAuthManager.getInstance(getActivity()).hideProgress();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		presenter.stopListening();
	}

	/**
	 * Lets the presenter show every given space, then removes all rows of any space that still has
	 * a header but is missing from the list. For example, headers for ids 10 and 11 with a list
	 * holding only 10 leave "pref_space_category11", so removeSpaceItems(11) runs. Only header
	 * keys are scanned, so a space that has rows but no header is not removed here.
	 */
	@Override
	public void updateSpaces(List<SpaceItem> spaces) {

		for (SpaceItem space : spaces) {
			presenter.showSpace(space);
		}

		List<String> spaceItemsToRemove = new ArrayList<>();

		for (int i = 0; i < mainCategory.getPreferenceCount(); ++i) {
			Preference preference = mainCategory.getPreference(i);
			// The match uses contains, not an exact prefix. Every child of the category must have
			// a non-null key, or this line throws.
			if (preference.getKey().contains("pref_space_category")) {
				spaceItemsToRemove.add(preference.getKey());
			}
		}

		for (SpaceItem item : spaces) {
			// Each space still in the list takes its header key out of the removal list. Keys with
			// no match are ignored.
			spaceItemsToRemove.remove("pref_space_category" + item.space.getSpaceId());
		}

		if (!spaceItemsToRemove.isEmpty()) {
			for (String pref : spaceItemsToRemove) {
				removeSpaceItems(parseSpaceId(pref));
			}
		}
	}

	@Override
	public void addPrimarySpaceItem(SpaceItem item) {
		// createSpaceItem returns null while the fragment has no context, and then nothing is
		// added.
		Preference pref = createSpaceItem(item);

		if (pref != null) {
			mainCategory.addPreference(pref);
		}
	}

	@Override
	public void addSpaceItem(SpaceItem item) {
		int spaceId = item.space.getSpaceId();
		Context context = getContext();

		if (context != null) {
			// An existing header is reused, so repeated calls only refresh its title and icon
			// instead of adding a second row.
			Preference pref = findPreference("pref_space_category" + spaceId);

			if (pref == null) {
				// The space's header, which opens its details like the primary space's row.
				pref = new Preference(context);
				pref.setKey("pref_space_category" + spaceId);
				pref.setLayoutResource(R.layout.preference_icon_category_underlined);
				pref.setOnPreferenceClickListener(this);
			}

			// For a space named "Work", the title becomes "Work" followed by a space and the
			// suffix string.
			pref.setTitle(item.space.getName() + " " + getString(R.string.space_settings_preference_suffix));
			pref.setIcon(loadSpaceIcon(item.space));
			mainCategory.addPreference(pref);

			updateSpaceItemSubItems(item);
		}
	}

	/**
	 * For each of the three sub-rows, the flag is true only when the row's key is not yet on the
	 * screen. The presenter receives that flag together with the item.
	 */
	private void updateSpaceItemSubItems(final SpaceItem item) {
		boolean addPasswordRecovery = findPreference("pref_pass_recovery" + item.space.getSpaceId()) == null;
		presenter.updatePasswordRecovery(item, addPasswordRecovery);

		// The stop row also requires the package "com.lorvadex.android.sdk19" to be available.
		boolean addStopSpace = findPreference("pref_stop_space" + item.space.getSpaceId()) == null &&
			SpaceHelper.hasSystemFeature(getContext(), "com.lorvadex.android.sdk19");
		presenter.updateStopSpace(item, addStopSpace);

		boolean addDeleteSpace = findPreference("pref_delete_space" + item.space.getSpaceId()) == null;
		presenter.updateDeleteSpace(item, addDeleteSpace);
	}

	@Override
	public void addPasswordRecoveryItem(SpaceItem item) {
		OAuthManager.getInstance(getActivity());
		Preference pref = new Preference(getContext());
		pref.setKey("pref_pass_recovery" + item.space.getSpaceId());
		pref.setLayoutResource(R.layout.preference_row);
		pref.setTitle(R.string.fragment_password_recovery_title);

		mainCategory.addPreference(pref);
		// The helper is given this fragment, the category, the new row and the space id, and
		// refresh runs immediately.
		PasswordRecoveryPreference.create(this, mainCategory, pref, item.space.getSpaceId()).refresh();
	}

	@Override
	public void addDeleteSpaceItem(final SpaceItem item) {
		Preference pref = new Preference(getContext());
		pref.setKey("pref_delete_space" + item.space.getSpaceId());
		pref.setLayoutResource(R.layout.preference_row);
		pref.setTitle(R.string.space_settings_delete_space);
		// A click does not remove anything here. This class calls presenter.removeSpace only from
		// the positive button in confirmRemoveSpace.
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SpaceSettingsFragment.this.presenter.requestRemoveSpace(item);
				return true;
			}
		});

		mainCategory.addPreference(pref);
	}

	@Override
	public void updateDeleteSpaceItem(SpaceItem item) {
		Preference pref = findPreference("pref_delete_space" + item.space.getSpaceId());

		if (pref != null) {
			// Does nothing when the row is absent; otherwise the enabled state follows
			// isDeletable.
			pref.setEnabled(item.space.isDeletable());
		}
	}

	@Override
	public void addStopSpaceItem(final SpaceItem item) {
		Preference pref = new Preference(getContext());
		pref.setKey("pref_stop_space" + item.space.getSpaceId());
		pref.setLayoutResource(R.layout.preference_row);
		pref.setTitle(R.string.space_settings_stop_space);
		// Starts enabled only while the space is running. updateStopSpaceItem and
		// enable/disableStopSpace change this later.
		pref.setEnabled(item.running);
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SpaceSettingsFragment.this.presenter.stopSpace(item);
				return true;
			}
		});

		mainCategory.addPreference(pref);
	}

	@Override
	public void updateStopSpaceItem(SpaceItem item) {
		Preference pref = findPreference("pref_stop_space" + item.space.getSpaceId());

		if (pref != null) {
			pref.setEnabled(item.running);
		}
	}

	@Override
	public void updatePasswordRecoveryItem(SpaceItem item) {
		Preference pref = findPreference("pref_pass_recovery" + item.space.getSpaceId());

		if (pref != null) {
			PasswordRecoveryPreference.create(this, mainCategory, pref, item.space.getSpaceId()).refresh();
		}
	}

	/**
	 * Returns null while the fragment has no context. It reuses an existing row with the same key,
	 * and only an owner user gets the icon set.
	 */
	private Preference createSpaceItem(final SpaceItem item) {
		Context context = getContext();

		if (context == null) {
			return null;
		}

		// Space rows use the key "pref_space_item" followed by the id, separate from the header
		// key; removeSpaceItems removes them too.
		Preference pref = findPreference("pref_space_item" + item.space.getSpaceId());
		if (pref == null) {
			pref = new SpacePreference(context, item.space);
			pref.setKey("pref_space_item" + item.space.getSpaceId());
			pref.setLayoutResource(R.layout.preference_row);
		}

		pref.setTitle(item.space.getName());

		if (UserHandleUtils.isCurrentUserOwner()) {
			pref.setIcon(loadSpaceIcon(item.space));
		}

		// Clicks come back to onPreferenceClick, which forwards the space's id to the presenter.
		pref.setOnPreferenceClickListener(this);

		return pref;
	}

	@Override
	public void onClick(View view) {
		// Only widget_frame views whose tag is a SpacePreference switch spaces. Other ids and tags
		// are ignored.
		switch (view.getId()) {
			case android.R.id.widget_frame:
				if (view.getTag() instanceof SpacePreference) {
					presenter.switchSpace(((SpacePreference) view.getTag()).getSpaceId());
				}

				break;
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Both branches end in switchSpace. A preference that is not a SpacePreference must carry
		// a header key, or parseSpaceId throws.
		if (preference instanceof SpacePreference) {
			presenter.switchSpace(((SpacePreference) preference).getSpaceId());
		} else {
			// A space's header, keyed "pref_space_category" with the space id.
			presenter.switchSpace(parseSpaceId(preference.getKey()));
		}

		return true;
	}

	private void setupNavigatorNotification() {
		// Without getActivity() nothing is set up, and the switch keeps its XML defaults.
		if (getActivity() != null) {
			SwitchPreferenceCompat notificationSwitch = (SwitchPreferenceCompat) findPreference("pref_show_navigator_notification");
			PreferenceCategory notificationCategory = (PreferenceCategory) findPreference("pref_cat_show_navigator_notification");

			// Users who are not the owner see neither the switch nor its category.
			if (!UserHandleUtils.isCurrentUserOwner()) {
				notificationSwitch.setVisible(false);
				notificationCategory.setVisible(false);
			} else {
				final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

				// The switch is checked only for user id 0 with a stored value of true. An unset
				// value counts as true, so an owner with id 0 who has never changed it sees the
				// switch on.
				notificationSwitch.setChecked(UserHandleUtils.getCurrentUserId() == 0 &&
					preferences.getBoolean("show_navigator_notification", true));
				notificationSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference preference, Object newValue) {
						boolean notificationEnabledNewValue = (Boolean) newValue;

						// apply writes in the background. The service is started on every change,
						// whether on or off, and returning true lets the switch keep the new
						// value.
						preferences.edit().putBoolean("show_navigator_notification",
							notificationEnabledNewValue).apply();

						Intent intent = new Intent(getActivity(), NotificationService.class);
						getActivity().startService(intent);
						return true;
					}
				});
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflater is cloned over the activity wrapped in DarkBackgroundTheme, so the list
		// views inflate with that theme.
		return super.onCreateView(inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.DarkBackgroundTheme)),
			container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle arguments) {
		super.onActivityCreated(arguments);

		// Runs after the view exists, so getListView is available to clear the list's padding.
		getListView().setPadding(0, 0, 0, 0);
	}

	/**
	 * Load an icon for a {@link SpaceAttributes} object. If the presenter provides
	 * no bitmap for it then a default drawable will be used.
	 *
	 * @param space {@link SpaceAttributes} object for a space
	 * @return {@link Drawable} containing the icon for this space
	 */
	private Drawable loadSpaceIcon(SpaceAttributes space) {
		Resources resources = getResources();

		Bitmap icon = presenter.loadSpaceIcon(space);
		Drawable drawable;

		if (icon != null) {
			drawable = new BitmapDrawable(resources, icon);
		} else {
			// The fallback needs an attached activity for its theme.
			drawable = resources.getDrawable(R.drawable.personal_space_1, getActivity().getTheme());
		}

		return drawable;
	}

	// callback interface

	@Override
	public void onSpaceSwitched(int spaceId) {
		// Forwards the switched id to the hosting callback.
		mainCallback.notifySpaceSwitched(spaceId);
	}

	// reload the spaces once the back stack is empty
	@Override
	public void onBackStackChanged() {
		// Fires on every back stack change, but reloads only when no entries remain.
		if (getFragmentManager().getBackStackEntryCount() == 0) {
			presenter.loadSpaces();
		}
	}

	@Override
	public void confirmRemoveSpace(final SpaceItem spaceItem) {
		// The positive button removes the captured item through the presenter. The negative button
		// has no listener, so it only closes the dialog.
		new AlertDialog.Builder(getActivity())
			.setMessage(R.string.confirm_remove_space)
			.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					presenter.removeSpace(spaceItem);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.create()
			.show();
	}

	@Override
	public void removeSpaceItems(int spaceId) {
		// Looked up again by key, which finds the same category that mainCategory holds.
		PreferenceCategory parent  = (PreferenceCategory) getPreferenceScreen().findPreference("pref_main_category");

		// Each of the five keyed rows for this id is removed if present; missing keys are skipped
		// by removePreference.
		removePreference(parent, findPreference("pref_space_item" + spaceId));
		removePreference(parent, findPreference("pref_pass_recovery" + spaceId));
		removePreference(parent, findPreference("pref_space_category" + spaceId));
		removePreference(parent, findPreference("pref_stop_space" + spaceId));
		removePreference(parent, findPreference("pref_delete_space" + spaceId));
	}

	@Override
	public void disableStopSpace(int spaceId) {
		// Does nothing when no stop row exists for this id.
		setPreferenceEnabled("pref_stop_space" + spaceId, false);
	}

	@Override
	public void enableStopSpace(int spaceId) {
		setPreferenceEnabled("pref_stop_space" + spaceId, true);
	}

	private void removePreference(PreferenceCategory category, Preference preference) {
		if (preference != null) {
			category.removePreference(preference);
		}
	}

	/**
	 * Searches only inside the main category, so keys elsewhere on the screen are not found.
	 */
	private void setPreferenceEnabled(String key, boolean enabled) {
		PreferenceCategory parent = (PreferenceCategory) getPreferenceScreen().findPreference("pref_main_category");
		Preference preference = parent.findPreference(key);

		if (preference != null) {
			preference.setEnabled(enabled);
		}
	}

	/**
	 * Strips the header prefix and parses what remains, so "pref_space_category12" gives 12. Any
	 * other leftover text throws NumberFormatException.
	 */
	private int parseSpaceId(String key) {
		return Integer.parseInt(key.replace("pref_space_category", ""));
	}
}
