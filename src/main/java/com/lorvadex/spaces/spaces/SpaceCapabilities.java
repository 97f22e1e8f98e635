/*
 * Tells which long-press options a space may offer: configure, delete or stop.
 */
package com.lorvadex.spaces.spaces;

public interface SpaceCapabilities {
    public boolean canConfigure();
    public boolean canDelete();
    public boolean canStop();
}
