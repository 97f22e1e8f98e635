/*
 * Holds one shortcut: an activity identified by package and class, the space it belongs to, and a
 * display label. Value equality lets lists and stores match entries that were built separately
 * from the same data.
 */
package com.lorvadex.spaces.shortcuts;

import android.content.ComponentName;
import android.os.UserHandle;

import com.lorvadex.android.ssm.UserHandleUtils;

public class ShortcutEntry {

    public String className;
    public String packageName;
    public int spaceId;
    public String label;

    public ShortcutEntry(String packageName, String className, int spaceId, String label) {
        this.className = className;
        this.packageName = packageName;
        this.spaceId = spaceId;
        this.label = label;
    }

    /**
     * Derives the user handle for the entry's space from its id.
     */
    public UserHandle getUserHandle() {
        return UserHandleUtils.getUserHandle(spaceId);
    }

    /**
     * Builds a new ComponentName from the package and class fields on every call.
     */
    public ComponentName getComponentName() {
        return new ComponentName(packageName, className);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(label).append("(").append(className).append("/").append(packageName).append(")")
            .append(" in space ").append(spaceId);
        return builder.toString();
    }

    /**
     * Two entries are equal only when space id, class, package and label all match, so an entry
     * whose label differs from a stored one counts as a different shortcut.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ShortcutEntry that = (ShortcutEntry) o;

        if (spaceId != that.spaceId) return false;
        if (className != null ? !className.equals(that.className) : that.className != null)
            return false;
        if (packageName != null ? !packageName.equals(that.packageName) : that.packageName != null)
            return false;
        if (label != null ? !label.equals(that.label) : that.label != null) return false;

        return true;
    }

    /**
     * Combines the same four fields that equals compares, keeping hash-based collections
     * consistent with it.
     */
    @Override
    public int hashCode() {
        int result = className != null ? className.hashCode() : 0;
        result = 31 * result + (packageName != null ? packageName.hashCode() : 0);
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + spaceId;
        return result;
    }
}
