package com.lorvadex.android.spaceapplibrary.progress;

import android.os.UserHandle;

/**
 * Creation state kept outside the presenter so that a rebuilt presenter, e.g. after an orientation
 * change, can resume or abandon a running space creation.
 */
public interface SpaceState {

    /**
     * Fetch persisted progress
     *
     * @return progress
     */
    int getProgress();

    /**
     * Persist progress
     *
     * @param progress
     */
    void setProgress(int progress);

    /**
     *
     * @param userHandle stored user, null clears the stored user
     */
    void setUser(UserHandle userHandle);

    void setCreating(boolean isCreating);

    UserHandle getUser();

    void setIndividualInvite(boolean isIndividualInvite);

    boolean hasSpaceAccess(UserHandle userHandle);

    boolean isCreating();

    /**
     *
     * @param userHandle
     * @return true, if persisted serial matches one from spaceManager by userHandle and info is not partial!
     */
    boolean isCurrentUser(UserHandle userHandle);

    boolean isIndividualInvite();
}
