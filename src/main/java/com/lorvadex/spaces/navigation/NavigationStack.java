/*
 * Callbacks a navigation controller uses to read, pop and flush a stack.
 */
package com.lorvadex.spaces.navigation;

public interface NavigationStack {

    public interface StackCallbacks {

        int getBackStackCount();
        void popBackStack();
        int getPendingCount();
        void flushPending();
    }
}
