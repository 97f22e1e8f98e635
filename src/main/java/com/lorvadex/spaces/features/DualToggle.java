/*
 * Contract for reading and writing two independent boolean flags.
 */
package com.lorvadex.spaces.features;

public interface DualToggle {

    void setPrimaryFlag(boolean value);

    boolean isPrimaryFlag();

    void setSecondaryFlag(boolean value);

    boolean isSecondaryFlag();
}
