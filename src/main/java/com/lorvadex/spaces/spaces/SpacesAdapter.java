package com.lorvadex.spaces.spaces;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvadex.android.ssm.SpaceAttributes;
import com.lorvadex.android.ssm.SystemPropertyUtils;
import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.datasource.impl.SpaceItem;
import com.lorvadex.spaces.navigator.NavigatorUtils;

import java.util.List;

/**
 * Custom space item Adapter, used to apply spaces and their properties to the spaces view.
 */
public class SpacesAdapter extends ArrayAdapter<SpaceItem> {

    private static final boolean DEBUG = SystemPropertyUtils.isDebugEnabled();

    private LayoutInflater inflater;

    private int activeTextColor;
    private int primaryTextColor;
    private int disabledTextColor;

    /**
     * Read by getCount, getView and getItemId in place of the list given to the superclass, so
     * replacing it through assignSpaces changes what the grid shows.
     */
    private List<SpaceItem> spaces;
    private int layoutResource;
    private IconSizes iconSizes;

    // The space ID of the current user.
    private static final int currentSpaceId = UserHandleUtils.getCurrentUserId();

    /**
     * Custom array adapter constructor for populating Spaces in the spaces grid
     * @param context context of the caller
     * @param layoutResource layout of the space item
     * @param spaces list of spaces to populate the view with
     */
    public SpacesAdapter(Context context, int layoutResource, List<SpaceItem> spaces) {
        super(context, layoutResource, spaces);

        this.layoutResource = layoutResource;
        this.spaces = spaces;

        inflater = LayoutInflater.from(context);

        Resources resources = context.getResources();
        activeTextColor = resources.getColor(R.color.colorPrimary);
        primaryTextColor = resources.getColor(android.R.color.primary_text_light);
        disabledTextColor = resources.getColor(android.R.color.tertiary_text_light);
        // Null until setGridMetrics is called; the layouts' own icon sizes apply meanwhile.
        iconSizes = null;
        if (DEBUG) Log.d("SpacesAdapter", "SpacesAdapter created.");
    }

    /**
     * Get space at a particular position in the Spaces grid.
     * @param position an integer representing the position of the selected space
     */
    SpaceItem getSpace(int position) {
        // Position must index a real space; the add-space tile's position is out of range here, so
        // callers check its -100 id first.
        return spaces.get(position);
    }

    /**
     * Set the spaces to be attached to this ArrayAdapter and notify UI thread of dataset change.
     * @param spaces list of spaces to populate the grid view
     */
    public void setSpaces(List<SpaceItem> spaces) {
        assignSpaces(spaces);
        notifyDataSetChanged();
    }

    /**
     * Set the spaces backing this adapter without notifying of the change.
     * @param spaces list of spaces to populate the grid view
     */
    public void assignSpaces(List<SpaceItem> spaces) {
        // Does not notify; the grid keeps its old count until notifyDataSetChanged runs.
        this.spaces = spaces;
    }


    public void setGridMetrics(SpaceMetrics spaceMetrics){
        // Null clears the sizes, so later views keep the layouts' own dimensions.
        if(spaceMetrics != null){
            iconSizes = createIconSizes(getContext().getResources(), spaceMetrics);
        }
        else{
            iconSizes = null;
        }
    }

    private IconSizes createIconSizes(Resources res, SpaceMetrics spaceMetrics){
        IconSizes iconSizes = new IconSizes();
        // getDimension returns pixels as a float; the cast truncates, so 47.9 becomes 47.
        iconSizes.width = (int) res.getDimension(spaceMetrics.iconWidth());
        iconSizes.height = (int) res.getDimension(spaceMetrics.iconHeight());
        iconSizes.highlightWidth = (int) res.getDimension(spaceMetrics.highlightWidth());
        iconSizes.highlightHeight = (int) res.getDimension(spaceMetrics.highlightHeight());
        return iconSizes;
    }

    /**
     * Get a view that displays the data at the specified position
     * This function creates the view by: inflating a view from the adapters layout resource,
     * saving the references to its internal variables in a view holder and then attaching each
     * variable to the specified space.
     *
     * @param position the position of the space within the adapter's spaces data set
     * @param convertView unused; a new view is always inflated
     * @param parent The parent that this view will eventually be attached to
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int spaceCount = spaces.size();

        View view;
        // With zero or one space an add-space tile sits after the last space: position 0 when
        // empty, position 1 with one space.
        if (spaceCount <= 1 && position == spaceCount) {
            view = inflater.inflate(R.layout.gridview_space_add_item, parent, false);
            if(iconSizes != null){
                ImageView addSymbol = view.findViewById(R.id.space_add);
                ViewGroup.LayoutParams layoutParams = addSymbol.getLayoutParams();
                layoutParams.width = iconSizes.width;
                layoutParams.height = iconSizes.height;
                addSymbol.setLayoutParams(layoutParams);
            }
            view.setBackgroundColor(getContext().getResources().getColor(R.color.activity_foreground));
        } else {
            view = inflater.inflate(layoutResource, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.badgeFrame = view.findViewById(R.id.space_badge_frame);
            holder.badgeCount = view.findViewById(R.id.space_badge_count);
            holder.nameView = view.findViewById(R.id.space_name);
            holder.highlightView = view.findViewById(R.id.space_highlight);
            FrameLayout spaceIconHolder = view.findViewById(R.id.space_icon_holder);
            holder.iconView = spaceIconHolder.findViewById(R.id.space_icon);
            holder.progressBar = spaceIconHolder.findViewById(R.id.space_progress);
            view.setTag(holder);

            SpaceItem spaceItem = spaces.get(position);
            SpaceAttributes space = spaceItem.space;

            int notificationCount = spaceItem.notificationCount;
            // The notification count drives the badge; values 1 to 9 show as
            // digits, 10 and above as "9+", and zero or less hides it.
            boolean showBadge = notificationCount > 0;
            holder.badgeFrame.setVisibility(showBadge ? View.VISIBLE : View.GONE);
            if (showBadge) {
                holder.badgeCount.setText(notificationCount < 10 ? String.valueOf(notificationCount) : "9+");
            }
            holder.nameView.setText(space.getName());
            holder.highlightView.setVisibility(space.getSpaceId() == currentSpaceId ? View.VISIBLE : View.GONE);

            Bitmap icon = spaceItem.icon;
            if (icon == null) {
                icon = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.fab_plus_icon);
            }

            // Running spaces get normal colours, with the accent colour for the current space;
            // the others get the disabled colour and an icon passed through adjustOpacity with
            // 85.
            if (spaceItem.running) {
                if (space.getSpaceId() == currentSpaceId) {
                    holder.nameView.setTextColor(activeTextColor);
                } else {
                    holder.nameView.setTextColor(primaryTextColor);
                }
            } else {
                holder.nameView.setTextColor(disabledTextColor);
                icon = NavigatorUtils.adjustOpacity(icon, 85);
            }
            if(iconSizes != null){
                ViewGroup.LayoutParams layoutParams = holder.iconView.getLayoutParams();
                layoutParams.width = iconSizes.width;
                layoutParams.height = iconSizes.height;
                holder.iconView.setLayoutParams(layoutParams);
                // The progress bar gets the same params object as the icon, so both take the icon
                // size.
                holder.progressBar.setLayoutParams(layoutParams);

                layoutParams = holder.highlightView.getLayoutParams();
                layoutParams.width = iconSizes.highlightWidth;
                layoutParams.height = iconSizes.highlightHeight;
            }
            holder.iconView.setImageBitmap(icon);

            // A space restricted by ss_no_space_access shows a progress bar in place of its icon;
            // INVISIBLE keeps the icon's slot so the tile does not resize.
            boolean isActive = !space.hasRestriction("ss_no_space_access");
            if (!isActive) {
                holder.iconView.setVisibility(View.INVISIBLE);
                holder.badgeFrame.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
            } else {
                holder.iconView.setVisibility(View.VISIBLE);
                // Restores the badge only where it was shown above, leaving it GONE for ids of
                // zero or less.
                if(showBadge){holder.badgeFrame.setVisibility(View.VISIBLE);}
                holder.progressBar.setVisibility(View.INVISIBLE);
            }
            view.setBackgroundColor(getContext().getResources().getColor(R.color.activity_foreground));
        }

        return view;
    }

    /**
     * Get the data item space identifier associated with the specified position in the space data set
     * Returns the space ID, or -100 for the add-space tile
     * @param position position of the space in the spaces data set
     */
    @Override
    public long getItemId(int position) {
        int spaceCount = spaces.size();

        // Must use the same add-tile test as getCount and getView, or the fragment's -100 check
        // would not match the tile.
        if (spaceCount <= 1 && position == spaceCount) {
            return -100L;
        } else {
            return spaces.get(position).space.getSpaceId();
        }
    }

    /**
     * How many items are in the data set represented by this Adapter.
     */
    @Override
    public int getCount() {
        int spaceCount = spaces.size();

        // Zero or one space gets one extra slot for the add tile: 0 gives 1, 1 gives 2, and 3
        // stays 3.
        if (spaceCount <= 1) {
            spaceCount++;
        }
        return spaceCount;
    }

    /**
     * A view holder containing references to individual layout elements in a space view
     */
    private class ViewHolder {
        FrameLayout badgeFrame;
        TextView badgeCount;
        TextView nameView;
        ImageView iconView;
        ProgressBar progressBar;
        ImageView highlightView;
    }

    private class IconSizes {
        int width;
        int height;
        int highlightWidth;
        int highlightHeight;
    }
}
