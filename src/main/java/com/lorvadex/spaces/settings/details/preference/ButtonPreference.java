package com.lorvadex.spaces.settings.details.preference;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A row that acts as a button: its title is drawn in the colour that setTextColor gives.
 */
public class ButtonPreference extends Preference {
    private int textColorResId;

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** @param colorResId a colour resource id */
    public void setTextColor(int colorResId) {
        textColorResId = colorResId;
        notifyChanged();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        TextView title = (TextView) holder.findViewById(android.R.id.title);
        if (title != null && textColorResId != 0) {
            title.setTextColor(ContextCompat.getColor(getContext(), textColorResId));
        }
    }
}
