/*
 * Single no-argument action, run when a space option menu entry is chosen.
 */
package com.lorvadex.spaces.spaces;

interface ActionCallback {
    void execute();
}
