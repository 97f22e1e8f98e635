/*
 * Gives settings screens a shared divider and a reference to the host, which they use to show
 * further fragments.
 */
package com.lorvadex.spaces.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;

import com.lorvadex.spaces.R;
import com.lorvadex.spaces.main.MainHost;

/**
 * Base class for settings screens. The host is cast to MainHost on attach, so any other host
 * activity throws ClassCastException.
 */
public abstract class BaseSettingsFragment extends PreferenceFragmentCompat {

   protected MainHost mainCallback;

   /**
    * Adds no preferences of its own, so subclasses supply them.
    */
   @Override
   public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      // The drawable is resolved against the activity's theme, so themed attributes in the divider
      // apply.
      setDivider(getResources().getDrawable(R.drawable.divider_recycler_view, getActivity().getTheme()));
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);
      mainCallback = (MainHost) context;
   }

   @Override
   public void onDetach() {
      // The host reference is null outside the attach and detach window, so showFragment may only
      // be called while the fragment is attached.
      mainCallback = null;
      super.onDetach();
   }

   public void showFragment(Fragment fragment) {
      mainCallback.showFragment(fragment);
   }
}
