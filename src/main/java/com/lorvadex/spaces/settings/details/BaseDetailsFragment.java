/*
 * Base for detail settings screens: it applies the dark theme to the view, resets list padding,
 * and manages one tracked dialog at a time. showDialog(id) creates a DetailsDialogFragment, and
 * that fragment asks its parent, as a DialogProvider, for the Dialog matching the id. The dialog
 * fragment saves the id and the parent's fragment id. After recreation it finds the parent again
 * through the activity's support fragment manager and points the parent's dialogFragment back at
 * itself. Subclasses supply dialogs through createDialog and react in onDialogShown, which the
 * dialog fragment's onStart calls.
 */
package com.lorvadex.spaces.settings.details;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorvadex.spaces.R;
import com.lorvadex.spaces.features.impl.RecyclerPaddingReset;
import com.lorvadex.spaces.settings.BaseSettingsFragment;

/**
 * Base class for details settings fragments.
 */
public abstract class BaseDetailsFragment extends BaseSettingsFragment implements DialogProvider {

	private static final String TAG = BaseDetailsFragment.class.getSimpleName();

	/**
	 * The dialog fragment currently tracked. Either side's onDetach clears it, and a restored
	 * dialog sets it again.
	 */
	private DetailsDialogFragment dialogFragment;

	@Override
	public void onActivityCreated(Bundle arguments) {
		super.onActivityCreated(arguments);

		// The padding reset runs only when the root view is a LinearLayout.
		if (getView() != null && getView() instanceof LinearLayout) {
			new RecyclerPaddingReset().resetPadding((LinearLayout) getView());
		}
	}

	@Override
	public void onDetach() {
		// The dialog is dismissed only while this fragment is still added.
		if (isAdded() && dialogFragment != null) {
			dialogFragment.dismiss();
			dialogFragment = null;
		}

		super.onDetach();
	}

	protected void showDialog(int id) {
		// An existing reference is only logged, and the field is then replaced.
		if (dialogFragment != null) {
			Log.e(TAG, "Old dialog fragment not null!");
		}

		dialogFragment = new DetailsDialogFragment(this, id);
		// The tag is the id as text, so id 3 is shown under tag "3".
		dialogFragment.show(getFragmentManager(), Integer.toString(id));
	}

	@Override
	public Dialog createDialog(int id) {
		// Returns null by default. Subclasses return the dialog for each id they use.
		return null;
	}

	/**
	 * Called from DetailsDialogFragment.onStart. It does nothing by default.
	 */
	public void onDialogShown() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater.cloneInContext(new ContextThemeWrapper(getActivity(), R.style.DarkBackgroundTheme)),
			container, savedInstanceState);
	}

	/**
	 * Dialog fragment that lets its parent {@link DialogProvider} create the dialog
	 * through {@link DialogProvider#createDialog(int)}.
	 */
	@SuppressLint("ValidFragment")
	public static class DetailsDialogFragment extends DialogFragment {

		private int dialogId;
		private Fragment parentFragment;
		private FragmentActivity host;

		/**
		 * With this constructor dialogId and parentFragment stay unset until onCreateDialog(Bundle) reads them
		 * from saved state.
		 */
		public DetailsDialogFragment(){
			super();
		}

		/**
		 * Throws IllegalArgumentException when the provider is not a Fragment.
		 */
		public DetailsDialogFragment(DialogProvider dialogProvider, int dialogId) {
			this.dialogId = dialogId;
			if(dialogProvider instanceof Fragment) {
				parentFragment = (Fragment)dialogProvider;
			}
			else {
				throw new IllegalArgumentException("fragment argument must be an instance of "
					+ Fragment.class.getName());
			}
		}

		@Override
		public void onAttach(Context context) {
			// The cast requires a FragmentActivity; onCreateDialog uses host to find the parent by id.
			this.host = (FragmentActivity) context;

			super.onAttach(context);
		}

		// stores the dialog id and the parent fragment id
		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);

			// Nothing is saved without a parent. A restored instance then reads id 0 and parent id
			// -1, and parentFragment stays null.
			if(parentFragment != null) {
				outState.putInt("key_dialog_id", this.dialogId);
				outState.putInt("key_parent_fragment_id", parentFragment.getId());
			}
		}

		@Override
		public void onStart() {
			super.onStart();

			if(parentFragment != null && parentFragment instanceof BaseDetailsFragment) {
				((BaseDetailsFragment)parentFragment).onDialogShown();
			}
		}

		// restores the parent fragment if needed and lets it create the dialog
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if(savedInstanceState != null) {
				this.dialogId = savedInstanceState.getInt("key_dialog_id", 0);

				// The default of -1 means no parent id was saved. The lookup uses the host
				// activity set in onAttach.
				int parentId = savedInstanceState.getInt("key_parent_fragment_id", -1);
				if(parentId > -1) {
					parentFragment = (host.getSupportFragmentManager().findFragmentById(parentId));

					// A null result also fails this instanceof test, so a parent that cannot be
					// found throws here.
					if ((parentFragment instanceof DialogProvider) == false) {
						throw new IllegalArgumentException("key_parent_fragment_id must implement " + DialogProvider
							.class.getName());
					}
				}

				// The parent's dialogFragment is pointed at this restored instance, so showDialog
				// and onDetach see it.
				if(parentFragment instanceof BaseDetailsFragment) {
					((BaseDetailsFragment)parentFragment).dialogFragment = this;
				}
			}

			// parentFragment must be set by the constructor or by the restore above before this
			// cast.
			return ((DialogProvider)parentFragment).createDialog(dialogId);
		}

		@Override
		public void onDetach() {
			super.onDetach();
			if(parentFragment instanceof BaseDetailsFragment) {
				BaseDetailsFragment parent = ((BaseDetailsFragment)parentFragment);

				// The reference is cleared only when the parent still points at this instance, so
				// a newer dialog's reference is kept.
				if(parent.dialogFragment == this) {
					parent.dialogFragment = null;
				}
			}
		}
	}
}
