/*
 * Two space types, each pairing a string resource for its type label with one for its default
 * space name.
 */
package com.lorvadex.spaces.features;

import com.lorvadex.spaces.R;

public enum SpaceType {
    PERSONAL(R.string.space_type_label_personal, R.string.space_default_personal_space_name),
    MANAGED(R.string.space_type_label_work, R.string.space_default_work_space_name);

    public final int labelResId;
    public final int nameResId;

    SpaceType(int labelResId, int nameResId) {
        this.labelResId = labelResId;
        this.nameResId = nameResId;
    }
}
