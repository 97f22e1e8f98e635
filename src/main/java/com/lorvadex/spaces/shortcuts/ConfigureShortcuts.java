/*
 * Shows one swipeable tab per accessible secondary space. Each tab lists that space's launcher
 * activities, with a checkbox that adds the activity to the saved shortcuts or removes it.
 * onCreate builds the space list and one SpacePage per space, and the pager adapter inflates a
 * page's list the first time that page is shown. Each list's adapter writes checkbox changes
 * straight to the shortcut store. The space, page and tab colour lists share indices, so pager
 * position n refers to the same space in all three.
 */
package com.lorvadex.spaces.shortcuts;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.SpaceManager;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.SpacesFactory;
import com.lorvadex.spaces.navigator.NavigatorUtils;
import com.lorvadex.spaces.shortcuts.widget.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ConfigureShortcuts extends Activity {

    private SpaceManager spaceManager;
    private List<SpaceInfo> spaces;
    private PackageManager packageManager;
    private ShortcutIconCache iconCache;

    private final ArrayList<SpacePage> pages = new ArrayList<>();

    /**
     * Holds one colour per tab position; every entry currently holds the primary colour.
     */
    private List<Integer> tabColors = new ArrayList<Integer>();

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        // Requesting the custom title has to come before setContentView; the title layout itself
        // is applied further down with setFeatureInt.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.configure_shortcuts);

        iconCache = ShortcutIconCache.getInstance();
        packageManager = getPackageManager();
        spaceManager = SpacesFactory.getSpaceManager(this);

        spaces = NavigatorUtils.getManagedSpaces(spaceManager);
        // On a null result the method returns before any pager or tabs are set up, leaving pages
        // empty.
        if (spaces == null) {
            return;
        }

        // Remove spaces for which we do not have access
        Iterator<SpaceInfo> iterator = spaces.iterator();
        // Removing through the iterator avoids a ConcurrentModificationException while the list is
        // being walked.
        while (iterator.hasNext()) {
            if (iterator.next().hasRestriction("ss_no_space_access")) {
                iterator.remove();
            }
        }

        // Remove primary space
        spaces.remove(0);

        int color = getResources().getColor(R.color.colorPrimary);
        // Pages and tab colours are appended in the same order as spaces, which keeps all three
        // lists index-aligned.
        for (SpaceInfo s : spaces) {
            pages.add(new SpacePage(s, this));
            tabColors.add(color);
        }

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                R.layout.configure_shortcuts_title);

        SpacePagerAdapter adapter = new SpacePagerAdapter();
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(adapter);

        SlidingTabLayout slidingTabLayout = findViewById(R.id.tabs);
        // The adapter itself listens for page changes so it can track the current page and sync
        // scroll positions between neighbours.
        slidingTabLayout.setOnPageChangeListener(adapter);
        slidingTabLayout.setDistributeEvenly(true);
        slidingTabLayout.setViewPager(pager);

        // Set the color of the tab strip
        slidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return tabColors.get(position);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means that leaving the screen in any way closes it instead of keeping
        // it in the back stack.
        finish();
    }

    /**
     * Holds one space and builds its list view lazily; the view is created once and reused each
     * time the pager instantiates the page.
     */
    public class SpacePage {

        private View view;
        public SpaceInfo space;
        public ListView listView;
        private Context context;
        public AppListAdapter adapter;

        public SpacePage(SpaceInfo space, Context context) {
            this.space = space;
            this.context = context;
        }

        /**
         * Because the inflated view is cached, a page destroyed by the pager and instantiated
         * again keeps its list, adapter and scroll state.
         */
        public View inflatePage(LayoutInflater inflater) {
            if (view != null) {
                return view;
            } else {
                view = inflater.inflate(R.layout.shortcut_app_list, null);
                listView = view.findViewById(R.id.app_list);

                populateList();
                return view;
            }
        }

        private void populateList() {
            // Queries the launcher activities of this page's space through its user handle.
            List<ResolveInfo> apps = spaceManager.getLauncherActivities(space.getUserHandle());

            if (apps == null) {
                Log.w(ConfigureShortcuts.class.getSimpleName(), "Could not get any shortcuts for the user");
                return;
            }

            // Sorts alphabetically by loaded label, compared as plain case-sensitive strings, so
            // upper-case initials come before lower-case ones.
            Collections.sort(apps, new Comparator<ResolveInfo>() {
                @Override
                public int compare(ResolveInfo lhs, ResolveInfo rhs) {
                    return String
                            .valueOf(lhs.loadLabel(packageManager))
                            .compareTo(
                                    String.valueOf(rhs
                                            .loadLabel(packageManager)));
                }
            });

            adapter = new AppListAdapter(context, apps, space);
            // Reading the first visible row and its pixel offset before setAdapter, then restoring
            // them, stops the list from jumping to the top when it is refilled; for example, row 4
            // sitting 12 px above the top stays at row 4 with offset -12.
            if (listView != null) {
                // Save current scroll position
                int selectionTop = listView.getFirstVisiblePosition();
                View child = listView.getChildAt(0);
                int topY = child != null ? child.getTop() : 0;

                listView.setAdapter(adapter);

                // Load scroll position
                listView.setSelectionFromTop(selectionTop, topY);
            }
        }
    }

    /**
     * Binds one space's launcher activities to checkbox rows. The saved shortcuts are read from
     * the store once when the adapter is built and then kept in step with each click, so rows
     * bound again later show the right state without another query.
     */
    public class AppListAdapter extends ArrayAdapter<ResolveInfo> {
        private LayoutInflater inflater;

        private List<ResolveInfo> resolveInfos;
        private List<ShortcutEntry> savedShortcuts;
        private SpaceInfo space;

        private ShortcutStore store;

        public AppListAdapter(Context context,
                              List<ResolveInfo> resolveInfos, SpaceInfo space) {
            super(context, R.layout.shortcut_app_list, resolveInfos);
            this.inflater = getLayoutInflater();
            this.store = SpacesFactory.getShortcutStore(getApplicationContext());
            this.resolveInfos = resolveInfos;
            this.space = space;
            this.savedShortcuts = store.getShortcuts();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Inflates a row only when no recycled view is supplied, and caches its child views in
            // a ViewHolder tag so recycled rows skip the findViewById calls.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.listview_activity_checkbox, null);
                holder = new ViewHolder();
                holder.label = convertView
                        .findViewById(R.id.space_name);
                holder.icon = convertView
                        .findViewById(R.id.space_icon);
                holder.checkBox = convertView
                        .findViewById(R.id.space_checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final ResolveInfo ri = resolveInfos.get(position);
            CharSequence label = ri.loadLabel(packageManager);

            holder.label.setText(label);
            holder.icon.setImageDrawable(iconCache.getIcon(ri.activityInfo, packageManager));
            holder.checkBox.setEnabled(true);

            // The entry includes the current label, and ShortcutEntry equality compares labels, so
            // a shortcut saved under a different label shows as unchecked.
            final ShortcutEntry entry = new ShortcutEntry(ri.activityInfo.packageName,
                    ri.activityInfo.name, space.spaceId, label.toString());

            if (savedShortcuts.contains(entry)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            // The listener is replaced on every bind, so a recycled checkbox always acts on the
            // entry of its current row.
            final ViewHolder capturedHolder = holder;
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time onClick runs the checkbox has already toggled, so isChecked
                    // reports the new state.
                    if (capturedHolder.checkBox.isChecked()) {
                        store.addShortcut(entry);
                        savedShortcuts.add(entry);
                    } else {
                        store.removeShortcut(entry);
                        savedShortcuts.remove(entry);
                    }
                }
            });

            return convertView;
        }

        protected class ViewHolder {
            TextView label;
            ImageView icon;
            CheckBox checkBox;
        }
    }

    class SpacePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
        int currentPosition = 0;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Returns the page's root view itself as the key object, which isViewFromObject then
            // compares by identity.
            SpacePage page = pages.get(position);
            View view = page.inflatePage(getLayoutInflater());
            container.addView(view);
            return view;

        }

        @Override
        public int getCount() {
            // Counts spaces rather than pages; the two lists have the same length because one page
            // is built per space.
            return spaces == null ? 0 : spaces.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return spaces == null ? "" : spaces.get(position).name;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            currentPosition = position;
        }

        /**
         * When the user starts dragging, this copies the current list's scroll position onto the
         * neighbouring pages' lists, so the page sliding in lines up with the one sliding out; for
         * example, first visible row 7 with top -30 is applied to both neighbours.
         */
        @Override
        public void onPageScrollStateChanged(int state) {
            int top = 0;

            if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                ListView currentListView = pages.get(currentPosition).listView;

                int selectionTop = currentListView.getFirstVisiblePosition();
                View child = currentListView.getChildAt(0);
                if (child != null) {
                    top = child.getTop();
                }

                // The bounds checks skip the missing neighbour on the first and last page, and a
                // neighbour that was never inflated has a null list and is skipped.
                if (currentPosition > 0) {
                    ListView listView = pages.get(currentPosition - 1).listView;
                    if (listView != null) {
                        listView.setSelectionFromTop(selectionTop, top);
                    }
                }

                if (currentPosition < getCount() - 1) {
                    ListView listView = pages.get(currentPosition + 1).listView;
                    if (listView != null) {
                        listView.setSelectionFromTop(selectionTop, top);
                    }
                }
            }
        }
    }

    public void onPrefClick(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default transition with a fade when leaving.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
