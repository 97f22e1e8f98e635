/*
 * Supplies resource IDs, not values, for the grid layout SpacesFragment picks when at most two
 * tiles are shown or the presenter reports unlimited; the fragment turns each ID into a number
 * through Resources.
 */
package com.lorvadex.spaces.spaces;

import com.lorvadex.spaces.R;

public class DualSpaceMetrics implements SpaceMetrics{

    @Override
    public int columnCount() {
        // Integer resource ID, not a count; SpacesFragment passes it to getInteger before calling
        // setNumColumns.
        return R.integer.grid_view_navigator_cols_dual_space;
    }

    @Override
    public int edgePadding() {
        return R.dimen.double_gridview_edge_padding;
    }

    @Override
    public int bottomPadding(){
        return  R.dimen.gridview_bottom_padding;
    }

    @Override
    public int iconWidth() {
        return R.dimen.double_gridview_icon_width;
    }

    @Override
    public int iconHeight() {
        return R.dimen.double_gridview_icon_height;
    }

    @Override
    public int highlightWidth() {
        return R.dimen.double_gridview_highlight_width;
    }

    @Override
    public int highlightHeight() {
        return R.dimen.double_gridview_highlight_height;
    }
}
