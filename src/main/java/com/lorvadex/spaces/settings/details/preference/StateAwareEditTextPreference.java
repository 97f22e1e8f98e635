package com.lorvadex.spaces.settings.details.preference;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The support library's EditTextPreference, as the base of the app's EditTextPreference, which adds its row and
 * details layouts.
 */
public class StateAwareEditTextPreference extends android.support.v7.preference.EditTextPreference {

    public StateAwareEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StateAwareEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StateAwareEditTextPreference(Context context) {
        super(context);
    }
}
