/*
 * A Fragment base class for pages whose root view is a ScrollView, with an animated scroll back to
 * the top.
 */
package com.lorvadex.spaces.common;

import android.animation.ObjectAnimator;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ScrollView;

public class ScrollToTopFragment extends Fragment {
    protected void checkRootView(View view) {
        // Subclasses call this to reject any root view that is not a ScrollView.
        if (!(view instanceof ScrollView)) {
            throw new RuntimeException("Root view has to be a scroll view");
        }
    }

    public void scrollToTop() {
        animateScrollToTop(getView());
    }

    public void animateScrollToTop(View view) {
        // Animates scrollY from its current value to 0 over 500 ms.
        ObjectAnimator animation = ObjectAnimator.ofInt(view, "scrollY", 0);
        animation.setDuration(500).start();
    }
}
