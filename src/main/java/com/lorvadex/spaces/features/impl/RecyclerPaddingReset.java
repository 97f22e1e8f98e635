/*
 * Walks a view hierarchy depth-first and zeroes the padding of each RecyclerView it reaches.
 */
package com.lorvadex.spaces.features.impl;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.lorvadex.spaces.features.ViewPaddingReset;

public class RecyclerPaddingReset implements ViewPaddingReset {
    @Override
    public void resetPadding(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The search stops at a RecyclerView, so views nested inside one are left alone, while
            // other view groups are recursed into.
            if (child instanceof RecyclerView) {
                child.setPadding(0,0,0,0);
            } else if (child instanceof ViewGroup) {
                resetPadding((ViewGroup) child);
            }
        }
    }
}
