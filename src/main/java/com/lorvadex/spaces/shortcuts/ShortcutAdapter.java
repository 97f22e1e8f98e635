/*
 * Feeds a list view with the saved shortcuts followed by one extra add row. Each shortcut row
 * shows the app icon and app label, plus the name and icon of its space. Space names and icons are
 * looked up per space id and kept in two maps for the life of the adapter.
 */
package com.lorvadex.spaces.shortcuts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.SpaceManager;
import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.SpacesFactory;
import com.lorvadex.spaces.navigator.NavigatorUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShortcutAdapter extends ArrayAdapter<ShortcutEntry> {

    private int layoutId;
    /**
     * The same list object is handed to ArrayAdapter, so clearing and refilling it here also
     * changes what the base class sees.
     */
    private List<ShortcutEntry> shortcuts;
    private LayoutInflater inflater;
    private ShortcutIconCache iconCache;
    private PackageManager packageManager;
    private SpaceManager spaceManager;
    private Map<Integer, String> spaceLabels = new HashMap<>();
    private Map<Integer, Bitmap> spaceIcons = new HashMap<>();

    public ShortcutAdapter(Context context, int layoutId, List<ShortcutEntry> shortcuts) {
        super(context, layoutId, shortcuts);
        this.layoutId = layoutId;
        this.inflater = LayoutInflater.from(context);
        this.packageManager = context.getPackageManager();
        this.iconCache = ShortcutIconCache.getInstance();
        this.spaceManager = SpacesFactory.getSpaceManager(context);
        this.shortcuts = shortcuts;
    }

    public void setShortcuts(List<ShortcutEntry> shortcuts) {
        replaceShortcuts(shortcuts);
    }

    /**
     * Copies the given entries into the existing list instead of swapping the reference, then
     * notifies observers so the view redraws.
     */
    public void replaceShortcuts(List<ShortcutEntry> shortcuts) {
        synchronized (shortcuts) {
            this.shortcuts.clear();
            this.shortcuts.addAll(shortcuts);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // The position one past the last shortcut is the add row, which getCount accounts for;
        // with an empty list, position 0 is that row.
        if (position == shortcuts.size()) {
            // Add item
            view = inflater.inflate(R.layout.shortcut_add_item, parent, false);
        } else {
            // Shortcut item
            view = inflater.inflate(layoutId, parent, false);

            ShortcutEntry shortcut = shortcuts.get(position);
            // Prefers the cached application icon for the package and falls back to the activity's
            // own icon; if both lookups fail, the image is set to null.
            Drawable icon = iconCache.getIcon(shortcut.getComponentName(), packageManager);
            if (icon == null) {
                try {
                    icon = packageManager.getActivityIcon(shortcut.getComponentName());
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            ((ImageView) view.findViewById(R.id.app_icon)).setImageDrawable(icon);

            UserHandle userHandle = UserHandleUtils.getUserHandle(shortcut.spaceId);
            // On a miss in the label map, the space is looked up through the space manager and the
            // result is stored under its id.
            String spaceName = spaceLabels.get(shortcut.spaceId);
            if (spaceName == null) {
                SpaceInfo spaceInfo = NavigatorUtils.getSpace(spaceManager, userHandle);
                if (spaceInfo != null) {
                    spaceName = spaceInfo.name;
                }
                spaceLabels.put(shortcut.spaceId, spaceName);
            }
            Bitmap spaceIcon = spaceIcons.get(shortcut.spaceId);
            if (spaceIcon == null) {
                spaceIcon = NavigatorUtils.getSpaceIcon(spaceManager, userHandle);
                spaceIcons.put(shortcut.spaceId, spaceIcon);
            }
            ((ImageView) view.findViewById(R.id.space_icon)).setImageBitmap(spaceIcon);
            ((TextView) view.findViewById(R.id.app_label)).setText(shortcut.label);
            ((TextView) view.findViewById(R.id.space_label)).setText(spaceName);

            int color = getContext().getResources().getColor(R.color.activity_foreground);
            view.setBackgroundColor(color);
        }
        return view;
    }

    @Override
    public int getCount() {
        // With three shortcuts this returns 4, and position 3 is rendered as the add row.
        return shortcuts.size() + 1; // Plus one for the add item
    }

    @Override
    public long getItemId(int position) {
        // The add row gets the fixed id 17, while shortcut rows report their space id as the item
        // id.
        if (position == shortcuts.size()) {
            // Fixed id for the add item
            return 17L;
        }
        return shortcuts.get(position).spaceId;
    }
}
