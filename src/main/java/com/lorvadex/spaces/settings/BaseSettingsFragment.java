package com.lorvadex.spaces.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.preference.e;
import android.view.View;

import com.lorvadex.spaces.R;
import com.lorvadex.spaces.main.MainActivity2;

/**
 * Base class for settings screens. The host is cast to MainActivity2 on attach, so any other host
 * activity throws ClassCastException.
 */
public abstract class BaseSettingsFragment extends e {

   protected MainActivity2 mainCallback;

   @Override
   public void a(Bundle savedInstanceState, String rootKey) {
   }

   @Override
   public void a(View view, Bundle savedInstanceState) {
      super.a(view, savedInstanceState);
      a(o().getDrawable(R.drawable.divider_recycler_view, n().getTheme()));
   }

   @Override
   public void a(Context context) {
      super.a(context);
      mainCallback = (MainActivity2) context;
   }

   @Override
   public void d() {
      // The host reference is dropped here, so showFragment must not be called after this method
      // runs.
      mainCallback = null;
      super.d();
   }

   public void showFragment(Fragment fragment) {
      mainCallback.showFragment(fragment);
   }
}
