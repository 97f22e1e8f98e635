/*
 * Supplies resource IDs for the grid layout SpacesFragment uses when exactly three tiles are shown
 * and the presenter is not unlimited; the fragment resolves them with getInteger and getDimension.
 */
package com.lorvadex.spaces.spaces;

import com.lorvadex.spaces.R;

public class TripleSpaceMetrics implements SpaceMetrics{

    @Override
    public int columnCount() {
        // Integer resource ID, passed to getInteger before setNumColumns.
        return R.integer.grid_view_navigator_cols_triple_space;
    }

    @Override
    public int edgePadding() {
        return R.dimen.triple_gridview_edge_padding;
    }

    @Override
    public int bottomPadding(){
        return  R.dimen.gridview_bottom_padding;
    }

    @Override
    public int iconWidth() {
        return R.dimen.triple_gridview_icon_width;
    }

    @Override
    public int iconHeight() {
        return R.dimen.triple_gridview_icon_height;
    }

    @Override
    public int highlightWidth() {
        return R.dimen.triple_gridview_highlight_width;
    }

    @Override
    public int highlightHeight() {
        return R.dimen.triple_gridview_highlight_height;
    }
}
