package com.lorvadex.spaces.settings.details.common;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;

/**
 * Helpers of the details screens. The other checks they use stand in SystemFeatureUtils,
 * SystemPropertyUtils, ConnectivityNetworkChecker and SpaceUtils.
 */
public final class CommonUtils {

    private CommonUtils() {
    }

    /**
     * Plays an animator resource on the activity's content view, e.g. a page sliding in.
     */
    public static void applyAnimation(Activity activity, int animatorResId) {
        Animator animator = AnimatorInflater.loadAnimator(activity, animatorResId);
        animator.setTarget(activity.findViewById(android.R.id.content));
        animator.start();
    }
}
