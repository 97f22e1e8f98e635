/*
 * Sharing page that lists the apps installed in the current user's space, lets the user tick them,
 * and sends the chosen package names through the base class's outgoing intent. Each created view
 * registers for package added and removed broadcasts and queues a load. load builds the filtered,
 * sorted list on the command thread, then on the UI thread swaps it in, clears the selection and
 * refreshes the adapter. selectedApps is shared by the adapter rows and the send button and holds
 * package names plus a "Select_all_button" marker; each toggle goes through toggleSelection, which
 * reports the count under this page's id.
 */
package com.lorvadex.spaces.sharing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorvadex.android.ssm.SpacePackageInfo;
import com.lorvadex.android.ssm.SpaceManager;
import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.SpacesFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class PackageListFragment extends BaseSharingFragment implements BaseSharingFragment.LoadListener {
    /**
     * Replaced whole by each load on the UI thread; the adapter reads it directly, with row 0 kept
     * for select-all.
     */
    private List<SpacePackageInfo> packageInfos;
    private Context context;
    private SpaceManager spaceManager;
    private PackageAdapter adapter;
    /**
     * Package names, plus the marker string while select-all is on; the marker is never counted or
     * sent.
     */
    private HashSet<String> selectedApps;
    private ListView listView;
    private ProgressBar progressBar;
    private IntentFilter intentFilter;

    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the user extra reads as -1 and is ignored, as are changes for
            // other users.
            if (intent.getIntExtra("com.lorvadex.android.intent.EXTRA_USER_HANDLE", -1) ==
                    UserHandleUtils.getCurrentUserId()) {
                requestLoad();
            }
        }
    };

    /**
     * The page number becomes the key under which recordCount stores this page's count.
     */
    public static PackageListFragment newInstance(int pageNumber) {
        PackageListFragment fragment = new PackageListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("arg_fragment_id", pageNumber);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void updateCount() {
        // Excludes the marker: the marker plus 3 apps is 4 entries and gives a count of 3.
        int count = (getSelectedPackages().contains("Select_all_button") ? getSelectedPackages().size() - 1 : getSelectedPackages().size());
        recordCount(getArguments().getInt("arg_fragment_id"), count);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get context for future use
        context = getActivity();

        spaceManager = SpacesFactory.getSpaceManager(context);

        intentFilter = new IntentFilter();
        intentFilter.addAction("com.lorvadex.android.intent.action.ACTION_PACKAGE_ADDED");
        intentFilter.addAction("com.lorvadex.android.intent.action.ACTION_PACKAGE_REMOVED");

        // Makes command 1 from requestLoad run this fragment's load.
        setLoadListener(this);
        packageInfos = new ArrayList<>();
        selectedApps = new HashSet<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // getSelectedPackages returns a fresh list, so removing the marker from it leaves
                // selectedApps unchanged.
                ArrayList<String> selected = getSelectedPackages();
                // The select-all marker is not an app, so it is not sent.
                selected.remove("Select_all_button");
                if (!selected.isEmpty()) {
                    Intent intent = createOutgoingIntent();
                    // Replaces the empty app list the base intent carries; request code 101 is the
                    // one onActivityResult treats as a share.
                    intent.putStringArrayListExtra("extra_apps_stream", selected);
                    startActivityForResult(intent, 101);
                }
            }
        });

        listView = rootView.findViewById(R.id.listView);
        listView.setEmptyView(rootView.findViewById(R.id.empty_text_frame));
        adapter = new PackageAdapter();
        listView.setAdapter(adapter);

        // Empty footer below the last list item
        TextView footer = new TextView(getActivity());
        footer.setHeight(250);
        listView.addFooterView(footer);
        // The list stays hidden behind the progress bar until the first load reaches refreshList.
        listView.setVisibility(View.INVISIBLE);
        progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        // Each view listens for package changes while it lives and queues a load of its own, which
        // requestLoad runs on the command thread, so changes made while there was no view are seen.
        context.registerReceiver(packageReceiver, intentFilter);
        requestLoad();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration made in onCreateView for this view.
        context.unregisterReceiver(packageReceiver);
    }

    @Override
    public void load() {
        // This runs on the command thread, not the UI thread, so the new list, the selection and
        // the adapter refresh are handed to the UI thread, which reads them.
        final List<SpacePackageInfo> loaded = loadPackageList();
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // A reload drops every selection, including the select-all marker, so this
                    // page's recorded count drops to 0.
                    selectedApps.clear();
                    packageInfos = loaded;
                    recordCount(getArguments().getInt("arg_fragment_id"), 0);
                    refreshList();
                }
            });
        }
    }

    private List<SpacePackageInfo> loadPackageList() {
        // Filled here and handed to the UI thread; the context outlives a detach.
        List<SpacePackageInfo> packageInfos = new ArrayList<>();
        final PackageManager pm = context.getPackageManager();
        List<String> ignoreList = Arrays.asList(
                context.getResources().getStringArray(R.array.ignored_apps));
        // With no space manager or no package list, the result is empty and the list's empty view
        // shows.
        if (spaceManager != null) {
            List<SpacePackageInfo> apps = spaceManager
                    .getSpacePackages(false, UserHandleUtils.getCurrentUserHandle());
            if (apps != null) {
                for (SpacePackageInfo info : apps) {
                    // Keeps non-null entries that are either not system packages or are system
                    // packages with a launch intent, then drops names listed in the ignored_apps
                    // array.
                    if (info != null && (!info.isSystemPackage() || pm
                            .getLaunchIntentForPackage(info.getPackageName()) != null)) {
                        if (!ignoreList.contains(info.getPackageName())) {
                            packageInfos.add(info);
                        }
                    }
                }
                // Sorted by SpacePackageInfo's own ordering, which fixes the row order.
                Collections.sort(packageInfos);
            }
        }
        return packageInfos;
    }

    private void refreshList() {
        // onCreateView creates the adapter before it queues a load, so the adapter is there.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * @return returns a list with the selected packages
     */
    public ArrayList<String> getSelectedPackages() {
        // Built only when a package list exists; its order follows the HashSet, not the rows, and
        // it may include the marker.
        ArrayList selectedPackages = new ArrayList<>();
        if (packageInfos != null) {
            Iterator it = selectedApps.iterator();
            while (it.hasNext()) {
                String packageName = (String) it.next();
                selectedPackages.add(packageName);
            }
        }
        return selectedPackages;
    }

    private void toggleSelection(String pkg) {
        if (selectedApps.contains(pkg))
            selectedApps.remove(pkg);
        else
            selectedApps.add(pkg);
        // The send button shows while anything is selected, the marker alone included; updateCount
        // then refreshes the snackbar total on every call.
        sendButton.setVisibility(selectedApps.isEmpty() ? View.GONE : View.VISIBLE);
        updateCount();
    }

    /**
     * Row 0 is the select-all row and row i shows packageInfos[i - 1], so there is one more row
     * than packages; the ListView adds the footer after these.
     */
    public class PackageAdapter extends BaseAdapter {

        protected class ViewHolder {
            ImageView icon;
            TextView name;
            CheckBox checkBox;
        }

        @Override
        public int getCount() {
            return packageInfos.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // Row 0 has no package, so it returns a plain 0.
            return position == 0 ? 0 : packageInfos.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, which getView relies on to spot the select-all row as id 0.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are recycled between the select-all row and app rows, so each branch below
            // resets the typeface, icon filter and listeners.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.listview_app,
                        null);
                ViewHolder holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.appIcon);
                holder.name = convertView.findViewById(R.id.appName);
                holder.checkBox = convertView.findViewById(R.id.appCheckbox);
                convertView.setTag(holder);
            }

            final ViewHolder holder = (ViewHolder) convertView.getTag();

            if (getItemId(position) == 0) {
                holder.checkBox.setChecked(selectedApps.contains("Select_all_button"));
                holder.name.setText(context.getText(R.string.select_all_item));
                holder.name.setTypeface(null, Typeface.BOLD);
                holder.icon.setImageDrawable(context.getDrawable(R.drawable.select_icon));
                holder.icon.setColorFilter(ContextCompat.getColor(getContext(),
                        R.color.light_gray));
                // The isPressed check skips changes not made by touching the box, such as
                // setChecked on a recycled row during binding, which still reaches the previous
                // row's listener.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton
                        .OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (buttonView.isPressed()) {
                            toggleSelection("Select_all_button");
                            // getCount() - 1 is the number of packages, and each app whose state
                            // differs from the new select-all state is toggled. For example, with
                            // 3 apps, 1 ticked and select-all checked, the other 2 are toggled and
                            // the count ends at 3.
                            for (int i = 0; i < getCount() - 1; i++) {
                                SpacePackageInfo p = packageInfos.get(i);
                                String pkg = p.getPackageName();
                                if (isChecked != selectedApps.contains(pkg)) {
                                    toggleSelection(pkg);
                                }
                            }
                            notifyDataSetChanged();
                        }
                    }
                });
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSelection("Select_all_button");
                        // The box is set before the loop because the loop reads it as the target
                        // state; the checkbox listener's isPressed check keeps this from toggling
                        // a second time.
                        holder.checkBox.setChecked(selectedApps.contains("Select_all_button"));
                        for (int p = 0; p < getCount() - 1; p++) {
                            SpacePackageInfo info = packageInfos.get(p);
                            String pkg = info.getPackageName();
                            if (holder.checkBox.isChecked() != selectedApps.contains(pkg)) {
                                toggleSelection(pkg);
                            }
                        }
                        notifyDataSetChanged();
                    }
                });
            } else {
                final SpacePackageInfo info = (SpacePackageInfo) getItem(position);
                final String pkg = info.getPackageName();
                holder.name.setTypeface(null, Typeface.NORMAL);
                holder.checkBox.setChecked(selectedApps.contains(pkg));
                holder.icon.setImageDrawable(info.getIcon(getActivity()));
                holder.name.setText(info.getName());
                holder.icon.setColorFilter(null);
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton
                        .OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (buttonView.isPressed()) {
                            // The marker is kept in step after the toggle. With n packages, all
                            // ticked plus the marker is n + 1 entries, and unticking one leaves n,
                            // not n - 1, so the marker goes. With no marker, n entries means every
                            // app is ticked, so the marker is added.
                            toggleSelection(info.getPackageName());
                            if (selectedApps.contains("Select_all_button") && selectedApps.size() !=
                                    (packageInfos.size() - 1)) {
                                selectedApps.remove("Select_all_button");
                                notifyDataSetChanged();
                            } else if (selectedApps.size() == packageInfos.size()) {
                                // The marker is added and removed directly, not through
                                // toggleSelection, so the recorded count, which skips the marker,
                                // stays as toggleSelection left it.
                                selectedApps.add("Select_all_button");
                                notifyDataSetChanged();
                            }
                        }
                    }
                });
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSelection(pkg);
                        // Syncs the box to the new state; the checkbox listener's isPressed check
                        // keeps this from toggling the app a second time.
                        holder.checkBox.setChecked(selectedApps.contains(pkg));
                        // Same marker bookkeeping as the checkbox listener above.
                        if (selectedApps.contains("Select_all_button") && selectedApps.size() !=
                                (packageInfos.size() - 1)) {
                            selectedApps.remove("Select_all_button");
                            notifyDataSetChanged();
                        } else if (selectedApps.size() == packageInfos.size()) {
                            selectedApps.add("Select_all_button");
                            notifyDataSetChanged();
                        }
                    }
                });
            }
            return convertView;
        }
    }
}
