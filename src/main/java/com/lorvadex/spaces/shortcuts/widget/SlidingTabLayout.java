/*
 * Builds one centred text tab per adapter page inside a horizontal strip and keeps the tab of the
 * pager's current item marked. setViewPager rebuilds the strip and registers an inner listener on
 * the pager. That listener re-marks the tabs on each page selection and passes every pager
 * callback on to the listener given through setOnPageChangeListener. markSelected fills the
 * current tab with the colorizer's color and white text, gives the other tabs back the remembered
 * default text colors, and scrolls to the current tab.
 */
package com.lorvadex.spaces.shortcuts.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager, titled by PagerAdapter.getPageTitle. Tapping a tab
 * selects its page; the selected tab follows the pager and is filled with the colorizer's color.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    /** Gives the color that marks the tab at a position when it is selected. */
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final LinearLayout strip;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener pageListener;
    private TabColorizer colorizer;
    private boolean distributeEvenly;
    private ColorStateList idleTextColors;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the scroll view's width when the tabs are narrower, so evenly
        // weighted tabs have that width to share.
        setFillViewport(true);
        strip = new LinearLayout(context);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Receives the pager's callbacks, which this layout listens to itself. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageListener = listener;
    }

    /** Tabs share the width equally; takes effect on the next setViewPager. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer colorizer) {
        this.colorizer = colorizer;
        markSelected();
    }

    public void setViewPager(ViewPager pager) {
        strip.removeAllViews();
        viewPager = pager;
        // With no pager or no adapter, the strip stays empty and no listener is added.
        if (pager == null || pager.getAdapter() == null) {
            return;
        }
        pager.addOnPageChangeListener(new PagerListener());
        PagerAdapter adapter = pager.getAdapter();
        // Turns 12 dp into pixels: at density 2.0 the padding is 24 px on each side.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(pad, pad, pad, pad);
            // Copied into a final local so that each click listener keeps its own tab's index.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            LinearLayout.LayoutParams lp = distributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            strip.addView(tab, lp);
            // The first tab's default text colors are kept once and used later to restore the tabs
            // that are not selected.
            if (idleTextColors == null) {
                idleTextColors = tab.getTextColors();
            }
        }
        markSelected();
    }

    private void markSelected() {
        if (viewPager == null) {
            return;
        }
        int selected = viewPager.getCurrentItem();
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView tab = (TextView) strip.getChildAt(i);
            // If the pager's current item is past the last tab, no tab is on and getChildAt
            // returns null, so no scroll happens.
            boolean on = i == selected;
            tab.setSelected(on);
            // Without a colorizer, the selected tab keeps a transparent background and its default
            // text colors, and only setSelected marks it.
            tab.setBackgroundColor(on && colorizer != null ? colorizer.getIndicatorColor(i) : Color.TRANSPARENT);
            if (on && colorizer != null) {
                tab.setTextColor(Color.WHITE);
            } else {
                tab.setTextColor(idleTextColors);
            }
        }
        View tab = strip.getChildAt(selected);
        if (tab != null) {
            // Scrolls so the selected tab's left edge meets the view's left edge, as far as the
            // scroll range allows.
            smoothScrollTo(tab.getLeft(), 0);
        }
    }

    private class PagerListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (pageListener != null) {
                pageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            markSelected();
            if (pageListener != null) {
                pageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (pageListener != null) {
                pageListener.onPageScrollStateChanged(state);
            }
        }
    }
}
