package com.lorvadex.spaces.settings.details.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's ListPreference, as the base of the app's ListPreference, which adds its row and
 * details layouts.
 */
public class StateAwareListPreference extends android.support.v7.preference.ListPreference {

    public StateAwareListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StateAwareListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateAwareListPreference(Context context) {
        super(context);
    }
}
