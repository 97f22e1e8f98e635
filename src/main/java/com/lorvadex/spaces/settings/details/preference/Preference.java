/*
 * Extends the state-aware base preference with two optional styleable flags that choose the row
 * layout and the details widget layout. Every constructor runs the superclass first and then
 * applies the flags, so the chosen layouts replace the defaults.
 */
package com.lorvadex.spaces.settings.details.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.lorvadex.spaces.R;

public class Preference extends StateAwarePreference {

    public Preference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyGraphiteAttributes(context, attrs, defStyle);
    }

    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyGraphiteAttributes(context, attrs, 0);
    }

    public Preference(Context context) {
        super(context);
        applyGraphiteAttributes(context, null, 0);
    }

    private void applyGraphiteAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.GraphitePreference, defStyle, 0);
        final boolean row = a.getBoolean(0, false);
        final boolean details = a.getBoolean(1, false);
        // Both flags are copied into locals before recycle, because the TypedArray must not be
        // read once it is returned to the pool.
        a.recycle();

        if (row) {
            setLayoutResource(R.layout.preference_row);
        }
        if (details) {
            setWidgetLayoutResource(R.layout.preference_details_widget);
        }
    }
}
