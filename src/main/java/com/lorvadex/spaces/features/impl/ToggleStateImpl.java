/*
 * Keeps two independent boolean flags in plain fields, each changed and read only through its own
 * setter and getter. Both flags start false until set.
 */
package com.lorvadex.spaces.features.impl;

import com.lorvadex.spaces.features.DualToggle;

public class ToggleStateImpl implements DualToggle {
    private boolean secondaryFlag;
    private boolean primaryFlag;

    @Override
    public boolean isPrimaryFlag() {
        return primaryFlag;
    }

    @Override
    public void setPrimaryFlag(boolean toggle) {
        this.primaryFlag = toggle;
    }

    @Override
    public boolean isSecondaryFlag() {
        return secondaryFlag;
    }

    @Override
    public void setSecondaryFlag(boolean secondaryFlag) {
        this.secondaryFlag = secondaryFlag;
    }
}
