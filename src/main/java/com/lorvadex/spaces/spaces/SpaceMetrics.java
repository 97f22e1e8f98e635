package com.lorvadex.spaces.spaces;

/**
 * Sizing of the spaces grid for a tile count. Each method returns a resource id: an integer
 * resource for the column count, dimension resources for the rest.
 */
public interface SpaceMetrics {
    int columnCount();

    int edgePadding();

    int bottomPadding();

    int iconWidth();

    int iconHeight();

    int highlightWidth();

    int highlightHeight();
}
