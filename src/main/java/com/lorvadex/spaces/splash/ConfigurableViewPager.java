/*
 * Extends ViewPager so that the duration of its page-scroll animations can be scaled. Construction
 * uses reflection to replace the pager's private scroller with a DurationScroller built on the
 * pager's own interpolator. setScrollDurationFactor then changes the factor applied to every
 * duration handed to startScroll. Any reflection failure is swallowed, leaving the pager's own
 * scroller in place.
 */
package com.lorvadex.spaces.splash;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class ConfigurableViewPager extends ViewPager {
    /**
     * Stays null until initScroller installs the replacement.
     */
    private DurationScroller scroller = null;

    public ConfigurableViewPager(Context context) {
        super(context);
        initScroller();
    }

    public ConfigurableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller();
    }

    public void setScrollDurationFactor(double durationFactor) {
        scroller.setDurationFactor(durationFactor);
    }

    private class DurationScroller extends Scroller {
        private double durationFactor = 1.0;

        public DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        /**
         * Set the factor by which the duration will change
         *
         * @param durationFactor factor applied to scroll durations; 1.0 keeps the default
         */
        public void setDurationFactor(double durationFactor) {
            this.durationFactor = durationFactor;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The scaled duration is truncated to int: 250 ms with factor 0.5 gives 125, and 333
            // ms gives 166.
            super.startScroll(startX, startY, dx, dy, (int) (duration * durationFactor));
        }
    }

    // Swaps ViewPager's private scroller for one with a configurable duration.
    private void initScroller() {
        try {
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            // The interpolator is a static field, hence get(null); reusing it keeps the easing
            // curve unchanged.
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);

            scroller = new DurationScroller(getContext(),
                    (Interpolator) interpolatorField.get(null));
            scrollerField.set(this, scroller);
        } catch (Exception e) {
        }
    }
}
