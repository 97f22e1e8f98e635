/*
 * Tests the spaces tab of MainActivity on StandInDevice, whose tiles read Personal, Work and
 * Travel, with Work at id 10 and Travel at id 11. start runs AsyncTask loads inline and launches
 * the app. grid, tiles and position read the spaces grid, while longPress, options and choose
 * drive the long-press options dialog. Results are checked on the SpacesService, the
 * ShortcutStore, the grid's contents and the activities started. That includes the add tile's path
 * through a store link or through the no-network dialog.
 */
package com.lorvadex.spaces.spaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.GridView;
import android.widget.ListView;

import com.lorvadex.android.ssm.service.SpacesService;
import com.lorvadex.spaces.AppTest;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.SpacesFactory;
import com.lorvadex.spaces.StandInDevice;
import com.lorvadex.spaces.Start;
import com.lorvadex.spaces.clock.ActivityCreateHiddenSpace;
import com.lorvadex.spaces.clock.CreateSpaceTest;
import com.lorvadex.spaces.main.MainActivity;
import com.lorvadex.spaces.shortcuts.ShortcutEntry;
import com.lorvadex.spaces.shortcuts.ShortcutStore;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

@LazyApplication(LazyApplication.LazyLoad.ON)
public class SpacesTabTest extends AppTest {
    /**
     * These are the space ids on StandInDevice; the space created from the add tile gets 12.
     */
    private static final int WORK = 10;
    private static final int TRAVEL = 11;
    private SpacesService device;
    private MainActivity activity;

    /** Starts the app on the stand-in device; its background loads run at once. */
    private void start() {
        // AsyncTasks run on the calling thread, so the grid is filled once the looper idles;
        // removeDevice resets this.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = (MainActivity) Start.launch();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void removeDevice() {
        StandInDevice.uninstall();
        ShadowPausedAsyncTask.reset();
    }

    private GridView grid() {
        return activity.findViewById(R.id.spaces_grid);
    }

    private List<String> tiles() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            // Each tile is built fresh and reduced to its visible texts, so a tile reads like
            // "[Work]".
            names.add(Start.visibleTexts(grid().getAdapter().getView(i, null, grid())).toString());
        }
        return names;
    }

    private int position(int spaceId) {
        for (int i = 0; i < grid().getCount(); i++) {
            // Grid item ids are space ids, so searching by id finds a tile's position.
            if (grid().getAdapter().getItemId(i) == spaceId) {
                return i;
            }
        }
        throw new AssertionError("no tile for space " + spaceId);
    }

    /** Long-presses a space's tile and returns the options offered, if any are. */
    private List<String> longPress(int spaceId) {
        // Calls the long-click listener directly with no view, passing the space's position and
        // id.
        grid().getOnItemLongClickListener().onItemLongClick(grid(), null, position(spaceId), spaceId);
        List<String> options = new ArrayList<>();
        // When a space offers no options no dialog opens, and the list stays empty.
        Dialog dialog = Start.openDialog();
        for (int i = 0; dialog != null && i < options().getCount(); i++) {
            options.add((String) options().getItemAtPosition(i));
        }
        return options;
    }

    private ListView options() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.list_buttons);
    }

    private void choose(String option) {
        ListView list = options();
        for (int i = 0; i < list.getCount(); i++) {
            if (option.equals(list.getItemAtPosition(i))) {
                // Every matching entry is clicked, with its position passed as its id; an option
                // that is not offered clicks nothing.
                list.performItemClick(null, i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void opensOnTheSpacesTabWithATilePerSpace() {
        device = StandInDevice.install();
        start();
        assertTrue(activity.findViewById(R.id.tab_spaces).isSelected());
        assertEquals("[[Personal], [Work], [Travel]]", tiles().toString());

        // Once only the owner's space remains, the grid has two items, and the second has id
        // -100L, the id the add-tile taps below pass.
        device.removeSpace(WORK);
        device.removeSpace(TRAVEL);
        ShadowLooper.idleMainLooper();
        assertEquals(2, grid().getCount());
        assertEquals(-100L, grid().getAdapter().getItemId(1));
    }

    @Test
    public void tappingASpaceSwitchesToIt() {
        device = StandInDevice.install();
        start();
        // Tapping the tile makes that space the device's current one.
        grid().performItemClick(null, position(WORK), WORK);
        assertEquals(WORK, device.getCurrentSpace().getIdentifier());
    }

    @Test
    public void theOptionsStopAndDeleteASpace() {
        device = StandInDevice.install();
        ShortcutStore shortcuts = SpacesFactory.createShortcutStore(RuntimeEnvironment.getApplication());
        // Puts a shortcut in Work, to check that deleting the space also removes it.
        shortcuts.addShortcut(new ShortcutEntry("com.example.mail", "com.example.mail.Inbox", WORK, "Mail"));
        start();

        // Space 0 offers no options on a long press.
        assertTrue(longPress(0).isEmpty());
        assertEquals("[Space settings, Stop space, Delete space]", longPress(WORK).toString());
        choose("Stop space");
        assertFalse(device.isSpaceRunning(WORK));

        // After the space is stopped, its options no longer include "Stop space".
        assertEquals("[Space settings, Delete space]", longPress(WORK).toString());
        choose("Delete space");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Delete asks for confirmation; the positive button then removes the space, its shortcuts
        // and its tile.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(device.getSpace(WORK));
        assertTrue(shortcuts.getShortcuts().isEmpty());
        assertEquals("[[Personal], [Travel]]", tiles().toString());
    }

    @Test
    public void theSettingsOptionStartsTheCreationOfASpace() {
        device = StandInDevice.install();
        start();
        assertTrue(longPress(TRAVEL).contains("Space settings"));
        choose("Space settings");
        assertEquals(ActivityCreateHiddenSpace.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theTabRefreshesWhenTheServiceBroadcastsAChange() {
        device = StandInDevice.install();
        start();
        // The rename on the device reaches the tab once the main looper runs, without any manual
        // refresh.
        device.setSpaceName(TRAVEL, "Holiday");
        ShadowLooper.idleMainLooper();
        assertEquals("[[Personal], [Work], [Holiday]]", tiles().toString());
    }

    @Test
    public void shareSendsTheAppLink() {
        device = StandInDevice.install();
        start();
        activity.findViewById(R.id.share_spaces_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing starts a chooser that wraps an ACTION_SEND carrying spaces_mi_url as its text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.spaces_mi_url), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Starts the app with the store's recommended link, and taps the add tile once the link is in. */
    private void tapAddTile(String link) throws InterruptedException {
        device = StandInDevice.install();
        // The store's "featured" page holds a single anchor whose href is the link to recommend.
        StandInDevice.installStore().setPage("featured", "<a href=\"" + link + "\">New</a>");
        start();
        // The fetch waits for its answer on the main looper: it runs on the pool's threads.
        ShadowPausedAsyncTask.reset();
        Start.fetchLinks(activity);
        // The add tile is the grid's last item, tapped with id -100L.
        grid().performItemClick(null, grid().getCount() - 1, -100L);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theAddTileCreatesASpaceFromTheRecommendedLink() throws InterruptedException {
        String link = "https://vendor.example/registerSpace?server=sss7.vendor.example";
        tapAddTile(link);
        Intent creation = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityCreateHiddenSpace.class.getName(), creation.getComponent().getClassName());
        // Sets up the creation screen from the Intent that was started; the new space should
        // appear as id 12, provisioned with the link.
        Robolectric.buildActivity(ActivityCreateHiddenSpace.class, creation).setup();
        CreateSpaceTest.waitFor("the new space", () -> device.getSpace(12) != null);
        assertEquals(link, device.getProvisionUri(12));
    }

    @Test
    public void withoutANetworkTheAddTileShowsTheNoNetworkDialogAndCreatesNothing() {
        device = StandInDevice.install();
        start();
        // With no active network, the add tile shows a dialog instead of starting any activity.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        grid().performItemClick(null, grid().getCount() - 1, -100L);
        List<String> texts = Start.visibleTexts(Start.openDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("No internet connection"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
