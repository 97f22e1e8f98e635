/*
 * Builds an edit-text preference whose layouts the GraphitePreference styleable can change: true
 * at index 0 selects the row layout, and true at index 1 selects the details widget. Each
 * constructor lets the superclass initialise first, so a layout chosen here replaces the
 * superclass's one.
 */
package com.lorvadex.spaces.settings.details.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.lorvadex.spaces.R;

public class EditTextPreference extends StateAwareEditTextPreference {

    public EditTextPreference(Context context) {
        super(context);
        // The one- and two-argument constructors resolve defaults from dialogPreferenceStyle,
        // where the other preference classes pass 0.
        applyGraphiteAttributes(context, null,
                R.attr.dialogPreferenceStyle);
    }

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyGraphiteAttributes(context, attrs,
                R.attr.dialogPreferenceStyle);
    }

    public EditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyGraphiteAttributes(context, attrs, defStyle);
    }

    private void applyGraphiteAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.GraphitePreference, defStyle, 0);
        final boolean row = a.getBoolean(0, false);
        final boolean details = a.getBoolean(1, false);
        a.recycle();

        if (row) {
            setLayoutResource(R.layout.preference_row);
        }
        if (details) {
            setWidgetLayoutResource(R.layout.preference_details_widget);
        }
    }
}
