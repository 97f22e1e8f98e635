/*
 * Static helpers for space creation: showing a toast several times, checking the configured limits
 * on managed and non-managed spaces, and deciding whether a new space may be added. canAddSpace
 * combines restriction checks from the space manager, for both the current user and the owner,
 * with the two limit checks.
 */
package com.lorvadex.spaces.features;

import android.content.Context;
import android.os.UserManager;
import android.widget.Toast;

import com.lorvadex.android.ssm.SpaceManager;
import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.SpacesFactory;

public class SpaceUtils {

    private static final String TAG = SpaceUtils.class.getSimpleName();

    /**
     * Shows repeatCount separate toasts with the same text; a count of zero or less shows none.
     */
    public static void showToast(Context context, String message, int length, int repeatCount) {
        for (int i = 0; i < repeatCount; i++) {
            Toast.makeText(context, message, length).show();
        }
    }

    /**
     * Managed spaces count as allowed when the configured maximum is above zero, so a maximum of 0
     * disables them.
     */
    public static boolean isManagedSpaceAllowed(Context context) {
        int maxNumberOfSpaces = context.getResources().getInteger(R.integer.max_managed_spaces);
        return maxNumberOfSpaces > 0;
    }

    public static boolean isNonManagedSpaceAllowed(Context context) {
        int maxNumberOfSpaces = context.getResources().getInteger(R.integer.max_non_managed_spaces);
        return maxNumberOfSpaces > 0;
    }

    /**
     * True only when neither the current user nor the owner carries the add-user restriction or
     * ss_disallow_add_space, and at least one space type has a positive maximum. For example, a
     * managed maximum of 0 with a non-managed maximum of 1 still passes the type check.
     */
    public static boolean canAddSpace(Context context) {
        SpaceManager spaceManager = SpacesFactory.getSpaceManager(context);

        boolean canAddUserOnCurrentUser = !spaceManager.hasSpaceRestriction(
                UserManager.DISALLOW_ADD_USER, UserHandleUtils.getCurrentUserHandle());
        boolean canAddSpaceOnCurrentUser = !spaceManager.hasSpaceRestriction(
                "ss_disallow_add_space", UserHandleUtils.getCurrentUserHandle());
        boolean canAddUserOnOwner = !spaceManager.hasSpaceRestriction(
                UserManager.DISALLOW_ADD_USER, UserHandleUtils.getOwnerHandle());
        boolean canAddSpaceOnOwner = !spaceManager.hasSpaceRestriction(
                "ss_disallow_add_space", UserHandleUtils.getOwnerHandle());


        boolean managedAllowed = SpaceUtils.isManagedSpaceAllowed(context);
        boolean nonManagedAllowed = SpaceUtils.isNonManagedSpaceAllowed(context);

        boolean spaceTypeAllowed = managedAllowed || nonManagedAllowed;

        return canAddUserOnCurrentUser && canAddSpaceOnCurrentUser && spaceTypeAllowed && canAddUserOnOwner && canAddSpaceOnOwner;
    }
}
