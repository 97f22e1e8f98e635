package com.lorvadex.spaces.features;

import android.view.ViewGroup;

/***********************************************************
 *
 *  Removes the padding of widgets within a view hierarchy
 *
 ***********************************************************/
public interface ViewPaddingReset {
    /**
     * Implementations work below parent, and parent's own padding is left as it is.
     */
    void resetPadding(ViewGroup parent);
}
