/*
 * Wraps the state-aware list preference so that layout attributes from the GraphitePreference
 * styleable can swap in the row layout and the details widget. Constructors call the superclass
 * first and then apply the attributes, so the layout set here wins.
 */
package com.lorvadex.spaces.settings.details.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.lorvadex.spaces.R;

public class ListPreference extends StateAwareListPreference {

    public ListPreference(Context context) {
        super(context);
        // With no attrs and no default style, a flag the theme does not set reads as false,
        // leaving the superclass layouts in place.
        applyGraphiteAttributes(context, null, 0);
    }

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyGraphiteAttributes(context, attrs, 0);
    }

    public ListPreference(Context context, AttributeSet attrs, int defStyle) {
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
