/*
 * Lets a component consume a back press; true means it was handled.
 */
package com.lorvadex.spaces.navigation;

public interface BackHandler {
    boolean handleBack();
}
