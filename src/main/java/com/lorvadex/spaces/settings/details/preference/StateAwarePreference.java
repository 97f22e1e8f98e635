package com.lorvadex.spaces.settings.details.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's Preference, as the base of the app's Preference, which adds its row and
 * details layouts.
 */
public class StateAwarePreference extends android.support.v7.preference.Preference {

    public StateAwarePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StateAwarePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateAwarePreference(Context context) {
        super(context);
    }
}
