/*
 * Implements the spaces data source on top of a SpaceManager, a ShortcutStore built from the
 * context, and a RestrictionReader that supplies configured URLs and titles. Once registerReceiver
 * has run, spaceReceiver turns lifecycle broadcasts into SpacesListener calls. The space list is
 * built on an AsyncTask background thread and handed to listeners on the main thread. Shortcuts
 * are pruned against the live spaces each time they are read, and removing a space also drops its
 * shortcuts from the store. The first-run and intro flags are kept in two different shared
 * preference files.
 */
package com.lorvadex.spaces.datasource.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lorvadex.android.spaceapplibrary.UriResolver;
import com.lorvadex.android.ssm.SpaceAttributes;
import com.lorvadex.android.ssm.SpaceInfo;
import com.lorvadex.android.ssm.SpaceManager;
import com.lorvadex.android.ssm.SpacesManager;
import com.lorvadex.android.ssm.SystemPropertyUtils;
import com.lorvadex.android.ssm.UserHandleUtils;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.SpacesFactory;
import com.lorvadex.spaces.datasource.SpacesDataSource;
import com.lorvadex.spaces.datasource.SpacesListener;
import com.lorvadex.spaces.features.DeviceParams;
import com.lorvadex.spaces.features.RestrictionReader;
import com.lorvadex.spaces.features.SpaceUtils;
import com.lorvadex.spaces.features.impl.AppRestrictionReader;
import com.lorvadex.spaces.navigator.NavigatorUtils;
import com.lorvadex.spaces.shortcuts.ShortcutEntry;
import com.lorvadex.spaces.shortcuts.ShortcutStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import timber.log.Timber;

public class SpacesDataSourceImpl implements SpacesDataSource {
    private final Context context;
    /**
     * Receives both broadcast events and loaded space lists. Listeners are only ever appended;
     * nothing here removes them. The list is read from the receiver and from onPostExecute, both
     * of which run on the main thread.
     */
    private final List<SpacesListener> listeners = new ArrayList<>();
    private final ShortcutStore shortcutStore;
    private final SpaceManager spacesManager;
    private final RestrictionReader configProvider;

    /**
     * Maps space broadcasts to listener calls. The user-handle extra defaults to -1 when it is
     * absent, so listeners can receive -1. The outer loop first matches the intent action against
     * the SpacesFactory action list, so a case below only runs for an action that is also in that
     * list.
     */
    private BroadcastReceiver spaceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Timber.w("got null intent");
                return;
            }

            Timber.d("onReceive() %s", intent.getAction());
            int spaceId = intent.getIntExtra("com.lorvadex.android.intent.EXTRA_USER_HANDLE", -1);
            for (String action : SpacesFactory.getSpaceActions()) {
                if (action.equals(intent.getAction())) {
                    switch (action) {
                        case "com.lorvadex.android.intent.ACTION_SPACE_STOPPED":
                            for (SpacesListener listener : listeners) {
                                listener.onSpaceStopped(spaceId);
                            }
                            break;
                        case "com.lorvadex.android.intent.action.SPACE_STARTED":
                            for (SpacesListener listener : listeners) {
                                listener.onSpaceStarted(spaceId);
                            }
                            break;
                        // The platform removal action and the test action both go through
                        // notifySpaceRemoved, so the space's shortcuts are purged before listeners
                        // are told.
                        case "com.lorvadex.android.intent.ACTION_SPACE_REMOVED":
                            notifySpaceRemoved(spaceId);
                            break;
                        case "test.action.REMOVED":
                            notifySpaceRemoved(spaceId);
                    }
                }
            }
        }
    };

    /**
     * The shortcut store is obtained from SpacesFactory here rather than passed in like the
     * manager and the restriction reader.
     */
    public SpacesDataSourceImpl(Context context, SpaceManager spaceManager, RestrictionReader configProvider) {
        this.spacesManager = spaceManager;
        this.configProvider = configProvider;
        this.shortcutStore = SpacesFactory.createShortcutStore(context);
        this.context = context;
    }

    @Override
    public void addListener(SpacesListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean isCurrentSpaceLocked() {
        return spacesManager.isSpaceRunning(spacesManager.getCurrentUser());
    }

    @Override
    public void loadSpaces() {
        // Each call starts a new SpaceListLoader on AsyncTask's default serial executor. The
        // result arrives later through onSpacesLoaded, not as a return value.
        new SpaceListLoader().execute();
    }

    @Override
    public List<ShortcutEntry> getShortcuts() {
        return loadShortcuts();
    }

    /**
     * Prunes the store before returning it. Each distinct space id among the shortcuts is checked
     * once: if its space is missing or partial, all of that space's shortcuts are removed;
     * otherwise its launcher package names are cached and each shortcut whose package is not among
     * them is removed. The store is then read again so the returned list reflects the removals.
     * Example: space 10 has shortcuts for packages a and b but now a launcher activity only for a,
     * so only the a shortcut remains.
     */
    private List<ShortcutEntry> loadShortcuts() {
        List<ShortcutEntry> shortcuts = shortcutStore.getShortcuts();
        HashSet<Integer> checkedSpaceIds = new HashSet<>();
        HashMap<Integer, HashSet<String>> pkgNamesMap = new HashMap<>();
        for (ShortcutEntry entry : shortcuts) {
            int spaceId = entry.spaceId;
            if (!checkedSpaceIds.contains(spaceId)) {
                SpaceInfo space = NavigatorUtils.getSpace(spacesManager, UserHandleUtils.getUserHandle(spaceId));
                if (space == null || space.partial) {
                    shortcutStore.removeSpace(spaceId);
                } else {
                    pkgNamesMap.put(spaceId, queryPackageNames(spaceId));
                }
                // The id is marked checked even when its space was dropped, so later shortcuts of
                // that space skip the lookup.
                checkedSpaceIds.add(spaceId);
            }
            // A null set means the space was removed above, so the per-package check is skipped.
            HashSet<String> availablePkgNames = pkgNamesMap.get(spaceId);
            if (availablePkgNames != null) {
                if (!availablePkgNames.contains(entry.packageName)) {
                    shortcutStore.removeShortcut(entry);
                }
            }
        }

        return shortcutStore.getShortcuts();

    }

    /**
     * Collects the package names of the space's launcher activities. A null activity list gives an
     * empty set, which makes every shortcut of that space count as stale in loadShortcuts.
     */
    private HashSet<String> queryPackageNames(int spaceId) {
        HashSet<String> set = new HashSet<>();
        List<ResolveInfo> apps = spacesManager.getLauncherActivities(UserHandleUtils.getUserHandle(spaceId));
        if (apps != null) {
            for (ResolveInfo app : apps) {
                set.add(app.activityInfo.packageName);
            }
        }
        return set;
    }

    @Override
    public String getFeaturedUrl() {
        return buildRecommendedUrl(false);
    }

    @Override
    public String getAllUrl() {
        return buildRecommendedUrl(true);
    }

    private String buildRecommendedUrl(boolean more) {
        String spaceStoreUrl = SystemPropertyUtils.getProperty("persist.sys.ssrm_url", "");
        String ssrmUrl = configProvider.readString(more ? AppRestrictionReader.MORE_SECTION_URL
                : AppRestrictionReader.SPACE_SECTION_URL
        );
        String deviceParams = new DeviceParams().toString();

        // A non-null configured URL replaces the property value completely.
        if (ssrmUrl != null) {
            spaceStoreUrl = ssrmUrl;
            if (!deviceParams.isEmpty()) {
                spaceStoreUrl += deviceParams;
            }

        }
        // Reached only when neither source produced a non-empty URL.
        if (spaceStoreUrl == null || spaceStoreUrl.isEmpty()) {
            String property = SystemPropertyUtils.getProperty("persist.sys.ssrm_server", "");
            String host = (property == null || property.isEmpty()) ? "ssrm.example" : property;
            String url = "https://" + host + "/api/v2/device/spaces/recommended?layout=grid";
            url += "&cols=4";
            url += "&rows=2";
            url += more ? "&view=all" : "&view=featured";

            if (!deviceParams.isEmpty()) {
                url += deviceParams;
            }
            spaceStoreUrl = url;
        }

        return spaceStoreUrl;
    }

    @Override
    public boolean isSingleSpace() {
        // Starts at true, so a failed lookup that returns a null list is reported as a single
        // space.
        boolean singleSpace = true;
        List<SpaceInfo> spaces = NavigatorUtils.getSpaces(spacesManager);
        if (spaces == null) {
            Log.e("SpacesDataSource", "Could not get spaces!");
        } else if (spaces.size() > 1) {
            // Multiple spaces
            singleSpace = false;
        }
        return singleSpace;
    }

    @Override
    public boolean hasOtherSpaces() {
        // True only when more than one space exists and at least one has a non-zero id, lacks flag
        // 536870912 and has the Integer.MIN_VALUE flag bit set. A null list or a single space
        // returns false without checking any flags.
        List<SpaceInfo> spaces = NavigatorUtils.getSpaces(spacesManager);
        if (spaces != null && spaces.size() > 1) {
            for (SpaceInfo spaceInfo : spaces) {
                int spaceId = spaceInfo.spaceId;
                if (spaceId != 0 && !spaceInfo.hasFlags(536870912) && spaceInfo.hasFlags(Integer.MIN_VALUE)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void removeShortcut(ShortcutEntry shortcutEntry) {
        shortcutStore.removeShortcut(shortcutEntry);
    }

    @Override
    public void launchShortcut(ShortcutEntry entry) {
        spacesManager.launchSpaceShortcut(entry.getComponentName(), entry.getUserHandle());
    }

    @Override
    public void switchToSpace(UserHandle userHandle) {
        switchToSpaceAsync(userHandle);
    }

    /**
     * Runs on the thread pool executor, so the switch does not wait behind tasks on the default
     * serial executor such as SpaceListLoader. Nothing is reported back on completion.
     */
    private void switchToSpaceAsync(final UserHandle userHandle) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return switchInBackground(voids);
            }

            protected Void switchInBackground(Void... voids) {
                spacesManager.switchToSpace(userHandle);
                return null;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void removeSpace(SpaceItem item) {
        spacesManager.removeSpace(item.space.getUserHandle());
        shortcutStore.removeSpace(item.space.getSpaceId());
    }

    @Override
    public boolean isSpacesSupported() {
        return UserHandleUtils.isCurrentUserOwner();
    }

    @Override
    public boolean isFirstRun() {
        return context.getSharedPreferences("spaces_shared_prefs", Context.MODE_PRIVATE)
                .getBoolean("is_first_run_key", true);
    }

    @Override
    public void setFirstRun(boolean firstRun) {
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so an
        // immediate isFirstRun already sees the new value.
        context.getSharedPreferences("spaces_shared_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("is_first_run_key", firstRun).apply();
    }

    @Override
    public void setHomeIcon() {
        // Decodes the bundled home drawable on every call and sets it as the owner user's space
        // icon.
        spacesManager.setSpaceIcon(UserHandleUtils.getOwnerHandle(), BitmapFactory.decodeResource(context.getResources(), R.drawable.home));
    }

    @Override
    public int getActiveSpaceId() {
        // Reads the id through UserHandleUtils, whereas getSpaceIndex asks the space manager for
        // the current user.
        return UserHandleUtils.getCurrentUserId();
    }

    @Override
    public String getMoreSpacesTitle() {
        return configProvider.readString(AppRestrictionReader.SPACE_SECTION_MORE_TITLE);
    }

    @Override
    public String loadProvisionUrl(Context context) {
        String url;
        final int currentUserId = UserHandleUtils.getCurrentUserId();
        try {
            url = SpacesManager.SpacesProvider.readSpaceKey(context.getContentResolver(),
                    "ssms_provision_url",
                    "",
                    currentUserId);
        } catch (Exception e) {
            Log.w("SpacesDataSource", "provision url not found in provider, may be an older build.", e);
            url = "";
        }
        return url;

    }

    @Override
    public SpaceAttributes getCurrentSpace() {
        UserHandle user = spacesManager.getCurrentUser();
        return NavigatorUtils.getSpace(spacesManager, user);
    }

    @Override
    public Bitmap getSpaceIcon(SpaceAttributes space) {
        return NavigatorUtils.getSpaceIcon(spacesManager, space.getUserHandle());
    }

    @Override
    public UserHandle getCurrentUser() {
        return spacesManager.getCurrentUser();
    }

    @Override
    public int getSpaceIndex() {
        return UserHandleUtils.getUserId(spacesManager.getCurrentUser());
    }

    @Override
    public void stopSpace(SpaceItem item) {
        spacesManager.deleteSpaceUserData(item.space.getUserHandle());
    }

    @Override
    public void registerReceiver() {
        // Built from the same SpacesFactory action list that the receiver matches against, which
        // keeps the two in step.
        IntentFilter intentFilter = new IntentFilter();
        for (String action : SpacesFactory.getSpaceActions()) {
            intentFilter.addAction(action);
        }
        context.registerReceiver(spaceReceiver, intentFilter);
    }

    @Override
    public void unregisterReceiver() {
        // Must follow a matching registerReceiver, because Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        context.unregisterReceiver(spaceReceiver);
    }

    /**
     * Clears the space's shortcuts before notifying listeners, so a listener that reads shortcuts
     * during onSpaceRemoved no longer sees them.
     */
    public void notifySpaceRemoved(int spaceId) {
        shortcutStore.removeSpace(spaceId);
        for (SpacesListener listener : listeners) {
            listener.onSpaceRemoved(spaceId);
        }
    }

    @Override
    public boolean canAddSpace() {
        return SpaceUtils.canAddSpace(context);
    }

    @Override
    public boolean canAddMoreUsers() {
        return spacesManager.canAddMoreUsers();
    }

    /**
     * Runs synchronously on the caller's thread; resolveUriAsync calls it from a background
     * thread.
     */
    public String resolveUri(String text) {
        return UriResolver.resolve(context, text);
    }

    @Override
    public void resolveUriAsync(final String text, final StringCallback callback) {
        // The resolved string is kept in a field because the task's result type is Void.
        // onPostExecute passes that field, not its Void argument, to the callback on the main
        // thread.
        new AsyncTask<Void, Void, Void>() {
            private String value;

            @Override
            protected Void doInBackground(Void... voids) {
                return loadValue(voids);
            }

            @Override
            protected void onPostExecute(Void value) {
                deliverResult(value);
            }

            protected Void loadValue(Void... voids) {
                value = resolveUri(text);
                return null;
            }

            protected void deliverResult(Void value) {
                callback.onResult(this.value);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean isIntroShown() {
        // Uses the default shared preferences, a different file from the first-run flag, so the
        // two flags are independent. It reads false until setIntroShown is called.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("intro_run", false);
    }

    @Override
    public void setIntroShown() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("intro_run", true).apply();
    }

    /**
     * Builds the space list in doInBackground and delivers it to each listener from onPostExecute
     * on the main thread.
     */
    private class SpaceListLoader extends AsyncTask<Void, Void, List<SpaceItem>> {
        @Override
        protected List<SpaceItem> doInBackground(Void... nothing) {
            return loadSpaces(nothing);
        }

        /**
         * Each listed space is looked up again by user handle. A space whose lookup returns null,
         * or that is partial, is dropped together with any item already added for the same handle.
         * Restricted spaces are skipped, and every other space becomes an item with its icon,
         * running state and notification count. A null space list yields an empty list, so
         * listeners still receive onSpacesLoaded.
         */
        protected List<SpaceItem> loadSpaces(Void... nothing) {
            ArrayList<SpaceItem> items = new ArrayList<>();
            List<SpaceInfo> spaces = NavigatorUtils.getSpaces(spacesManager);
            if (spaces == null) {
                Log.e("SpacesDataSource", "Could not get spaces!");
                items = new ArrayList<>();
            } else {
                for (SpaceInfo spaceInfo : spaces) {
                    UserHandle userHandle = spaceInfo.getUserHandle();
                    SpaceItem item = new SpaceItem();
                    SpaceInfo space = NavigatorUtils.getSpace(spacesManager, userHandle);
                    if (space == null) {
                        for (SpaceItem spaceItem : items) {
                            if (spaceItem.space.getUserHandle().equals(userHandle)) {
                                items.remove(spaceItem);
                            }
                        }
                        continue;
                    }
                    if (space.isRestricted()) {
                        // skip restricted space
                        continue;
                    }
                    if (space.partial) {
                        // space is partially created; remove it from navigation
                        for (SpaceItem spaceItem : items) {
                            if (spaceItem.space.getUserHandle().equals(userHandle)) {
                                items.remove(spaceItem);
                            }
                        }
                        continue;
                    }
                    item.space = space;
                    item.icon = NavigatorUtils.getSpaceIcon(spacesManager, userHandle);
                    item.running = spacesManager.isSpaceRunning(userHandle);
                    item.notificationCount = spacesManager.getNotificationCount(userHandle);
                    // will check if need to add new space or replace existing
                    boolean needToAdd = true;
                    for (SpaceItem alreadyAddedItem : items) {
                        if (alreadyAddedItem.space.getUserHandle().equals(userHandle)) {
                            // Replaces the item in place, so each handle keeps one item at the
                            // position of its first occurrence with the data of its last.
                            items.set(items.indexOf(alreadyAddedItem), item);
                            needToAdd = false;
                            break;
                        }
                    }
                    if (needToAdd) {
                        items.add(item);
                    }
                }
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<SpaceItem> spaces) {
            deliverSpaces(spaces);
        }

        protected void deliverSpaces(List<SpaceItem> spaces) {
            if (spaces != null) {
                for (SpacesListener listener : listeners) {
                    listener.onSpacesLoaded(spaces);
                }
            }
        }
    }
}
