/*
 * Declares the operations for saving and listing shortcut entries, and for deleting them singly or
 * for a whole space.
 */
package com.lorvadex.spaces.shortcuts;

import java.util.ArrayList;

public interface ShortcutStore {

    public void addShortcut(ShortcutEntry shortcut);

    public ArrayList<ShortcutEntry> getShortcuts();

    public void removeSpace(int spaceId);

    public void removeShortcut(ShortcutEntry shortcut);
}
