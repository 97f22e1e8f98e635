/*
 * Subclasses the support-library SwitchPreference directly, not a state-aware base, and lets the
 * GraphitePreference styleable swap in the row layout and the details widget.
 */
package com.lorvadex.spaces.settings.details.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.lorvadex.spaces.R;

public class SwitchPreference extends android.support.v14.preference.SwitchPreference {

    public SwitchPreference(Context context) {
        super(context);
        applyGraphiteAttributes(context, null, 0);
    }

    public SwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyGraphiteAttributes(context, attrs, 0);
    }

    public SwitchPreference(Context context, AttributeSet attrs, int defStyle) {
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
            // setLayoutResource replaces the whole preference layout, while
            // setWidgetLayoutResource below swaps only the widget area, so a true details flag
            // replaces the switch widget the superclass set.
            setLayoutResource(R.layout.preference_row);
        }
        if (details) {
            setWidgetLayoutResource(R.layout.preference_details_widget);
        }
    }
}
