/*
 * Pops a navigation stack through its callbacks and, on attach, flushes entries queued before it.
 * attach must be called before goBack, since the listener starts null.
 */
package com.lorvadex.spaces.navigation;

public class NavigationController {


    private NavigationStack.StackCallbacks listener;

    public void attach(NavigationStack.StackCallbacks listener) {
        this.listener = listener;
        if(this.listener.getPendingCount() > 0) {
            this.listener.flushPending();
        }
    }

    public boolean goBack() {
        int backStackCount = this.listener.getBackStackCount();
        // Never pops the root: with one entry it returns false, leaving the back press to the
        // caller.
        if(backStackCount > 1) {
            this.listener.popBackStack();
            return true;
        } else {
            return false;
        }
    }
}
