package com.lorvadex.spaces.settings.details.preference;

import android.content.Context;
import android.support.v7.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * An EditTextPreference for whole numbers: it takes only text that is a whole number, or none.
 */
public class EditTextIntegerPreference extends EditTextPreference {

    public EditTextIntegerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean callChangeListener(Object newValue) {
        String text = newValue == null ? "" : newValue.toString().trim();
        return (text.isEmpty() || text.matches("-?\\d+")) && super.callChangeListener(newValue);
    }
}
