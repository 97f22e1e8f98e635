/*
 * Supplies resource IDs for the default grid layout, which SpacesFragment picks when the presenter
 * is not unlimited and four or more tiles are shown; Resources turns each ID into a column count
 * or a pixel size.
 */
package com.lorvadex.spaces.spaces;

import com.lorvadex.spaces.R;

public class SingleSpaceMetrics implements SpaceMetrics{

    @Override
    public int columnCount() {
        return R.integer.grid_view_navigator_cols_default;
    }

    @Override
    public int edgePadding() {
        return R.dimen.default_gridview_edge_padding;
    }

    @Override
    public int bottomPadding() {
        return R.dimen.gridview_bottom_padding;
    }

    @Override
    public int iconWidth() {
        return R.dimen.default_gridview_icon_width;
    }

    @Override
    public int iconHeight() {
        return R.dimen.default_gridview_icon_height;
    }

    @Override
    public int highlightWidth() {
        return R.dimen.default_gridview_highlight_width;
    }

    @Override
    public int highlightHeight() {
        return R.dimen.default_gridview_highlight_height;
    }
}
