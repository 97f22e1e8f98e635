package com.lorvadex.spaces.sharing;

/**
 * The activity that hosts the sharing pages; told when the outgoing dialog has shared the items.
 */
public interface SharingHost {
    void onShareCompleted();
}
