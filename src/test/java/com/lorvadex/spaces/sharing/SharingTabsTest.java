/*
 * Exercises the sharing and shared-files tabs through MainActivity. open launches the app, clicks
 * a tab and then a kind button inside the tab's WrapperFragment, and top reads the page that sits
 * on the wrapper's child back stack. Each send test selects rows, presses the page's send button
 * and takes the Intent that OutgoingDialog.answer reports, then checks the stream extra and that
 * the wrapper is back on SharingKindsFragment. Other tests cover a rebuilt or restored apps page,
 * reused contact and file rows, cursor closing on an image refresh and the permission request when
 * none are granted. installDevice runs before each test and removeDevice after it.
 */
package com.lorvadex.spaces.sharing;

import static com.lorvadex.spaces.clock.CreateSpaceTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.lorvadex.android.sharing.outgoing.OutgoingDialog;
import com.lorvadex.spaces.AppTest;
import com.lorvadex.spaces.R;
import com.lorvadex.spaces.StandInContent;
import com.lorvadex.spaces.StandInDevice;
import com.lorvadex.spaces.Start;
import com.lorvadex.spaces.main.MainActivity;
import com.lorvadex.spaces.main.SharingKindsFragment;
import com.lorvadex.spaces.navigation.WrapperFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The sharing and shared-files tabs: each kind's page hands its selection to the outgoing dialog. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SharingTabsTest extends AppTest {
    private MainActivity activity;

    @Before
    public void installDevice() {
        // Adds a known package other than the app itself, so the apps list has an entry to find
        // and select.
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.name = "Notes";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(notes);
        StandInDevice.install();
        // commit() stores the flag synchronously, before any test launches the activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("intro_run", true).commit();
    }

    private static void grantPermissions() {
        // Tests that go through open get both read permissions; the permission test calls openPage
        // directly so that it starts without them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
    }

    @After
    public void removeDevice() {
        StandInDevice.uninstall();
        ShadowPausedAsyncTask.reset();
    }

    /** Opens a tab and, on its first page, the button of a kind; returns the tab's wrapper. */
    private WrapperFragment open(int tab, int kind) {
        grantPermissions();
        return openPage(tab, kind);
    }

    private WrapperFragment openPage(int tab, int kind) {
        activity = (MainActivity) Start.launch();
        activity.findViewById(tab).performClick();
        ShadowLooper.idleMainLooper();
        // The tab's root fragment in R.id.content is a WrapperFragment, and the kind buttons live
        // in its view.
        WrapperFragment wrapper = (WrapperFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content);
        wrapper.getView().findViewById(kind).performClick();
        ShadowLooper.idleMainLooper();
        return wrapper;
    }

    private static Fragment top(WrapperFragment wrapper) {
        // Pages are stacked in the wrapper's child fragment manager, so the visible page is the
        // one in R.id.container.
        return wrapper.getChildFragmentManager().findFragmentById(R.id.container);
    }

    private static View row(AdapterView<?> list, int position) {
        // Builds a new row with no view to reuse, so a click reaches the row's own listener rather
        // than the list's item listener.
        return list.getAdapter().getView(position, null, list);
    }

    /** Sends the page's selection and lets the stand-in dialog answer "done". */
    private Intent send(Fragment page) {
        page.getView().findViewById(R.id.send_button).performClick();
        ShadowLooper.idleMainLooper();
        Intent received = OutgoingDialog.answer(activity);
        // Idling after the reply lets the page act on it, which closes the page back to the kinds
        // page.
        ShadowLooper.idleMainLooper();
        return received;
    }

    @Test
    public void theAppsPageSendsTheSelectedAppsAndCloses() throws InterruptedException {
        WrapperFragment wrapper = open(R.id.tab_sharing, R.id.share_apps);
        PackageListFragment page = (PackageListFragment) top(wrapper);
        AdapterView<?> list = page.getView().findViewById(R.id.listView);
        // The list becomes visible only once the apps have loaded, so the checks below wait for
        // that.
        waitFor("the apps", () -> list.getVisibility() == View.VISIBLE);
        List<String> names = new ArrayList<>();
        int notes = -1;
        // Positions 0 and count-1 are skipped, and only the rows between are read as
        // SpacePackageInfo items; the index of the notes package is kept.
        for (int i = 1; i < list.getAdapter().getCount() - 1; i++) {
            String name = ((com.lorvadex.android.ssm.SpacePackageInfo) list.getAdapter().getItem(i)).getPackageName();
            names.add(name);
            if (name.equals("com.example.notes")) {
                notes = i;
            }
        }
        assertTrue(names.toString(), notes > 0);
        // The app's own package must not appear in the list.
        assertTrue(names.toString(), !names.contains(RuntimeEnvironment.getApplication().getPackageName()));

        row(list, notes).performClick();
        ShadowLooper.idleMainLooper();
        // Tapping one row must change the page's selection text to "1 item selected".
        assertTrue(Start.visibleTexts(page.getView()).toString(),
                Start.visibleTexts(page.getView()).contains("1 item selected"));
        Intent received = send(page);

        assertEquals(Collections.singletonList("com.example.notes"),
                received.getStringArrayListExtra("extra_apps_stream"));
        // The Intent goes to the com.lorvadex.android.sharing package, and a sharing_done toast
        // follows it.
        assertEquals("com.lorvadex.android.sharing", received.getComponent().getPackageName());
        assertEquals(activity.getString(R.string.sharing_done), ShadowToast.getTextOfLatestToast());
        assertTrue(top(wrapper) instanceof SharingKindsFragment);
        // Leaving for the settings tab and coming back must still show the kinds page, not the
        // closed apps page.
        activity.findViewById(R.id.tab_settings).performClick();
        activity.findViewById(R.id.tab_sharing).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(top(wrapper) instanceof SharingKindsFragment);
    }

    @Test
    public void theFilesPageBrowsesStorageGoesBackAndSendsTheCheckedFiles() throws IOException, InterruptedException {
        // Creates Documents/report.txt holding "Q3" in external storage before the page lists it.
        File storage = Environment.getExternalStorageDirectory();
        File docs = new File(storage, "Documents");
        docs.mkdirs();
        File report = new File(docs, "report.txt");
        try (FileOutputStream out = new FileOutputStream(report)) {
            out.write("Q3".getBytes());
        }
        WrapperFragment wrapper = open(R.id.tab_shared_files, R.id.share_files);
        FileBrowserFragment page = (FileBrowserFragment) top(wrapper);
        AdapterView<?> list = page.getView().findViewById(R.id.listView);
        // At the storage root the rows follow the order of listFiles, so the folder's index there
        // is its row.
        int docsRow = Arrays.asList(storage.listFiles()).indexOf(docs);
        row(list, docsRow).performClick();
        // Inside Documents the list holds its one file plus one more row; the same extra row gives
        // the root listFiles().length + 1 rows below.
        assertEquals(2, list.getAdapter().getCount());
        // Back walks up to the parent folder instead of closing the page.
        activity.onBackPressed();
        assertEquals(storage.listFiles().length + 1, list.getAdapter().getCount());
        row(list, docsRow).performClick();
        // After Documents is reopened, tapping row 0 checks report.txt, its only file.
        row(list, 0).performClick();
        ShadowLooper.idleMainLooper();
        Intent received = send(page);

        List<Uri> files = received.getParcelableArrayListExtra("extra_file_stream");
        assertEquals(1, files.size());
        // Files are sent as content URIs of the app's file provider, and reading one through the
        // content resolver gives back the bytes written above.
        assertEquals("com.lorvadex.spaces.fileprovider", files.get(0).getAuthority());
        assertTrue(files.get(0).getPath(), files.get(0).getPath().endsWith("/Documents/report.txt"));
        try (InputStream in = activity.getContentResolver().openInputStream(files.get(0))) {
            assertEquals("Q3", new String(in.readAllBytes()));
        }
        assertTrue(top(wrapper) instanceof SharingKindsFragment);
    }

    @Test
    public void theContactsPageSendsTheLookupKeysOfTheCheckedContacts() throws InterruptedException {
        // Two contacts give three rows; row 2 is the second contact, so only Bob's lookup key is
        // expected.
        StandInContent.installContacts("Ann=key-ann", "Bob=key-bob");
        WrapperFragment wrapper = open(R.id.tab_sharing, R.id.share_contacts);
        Fragment page = top(wrapper);
        AdapterView<?> list = page.getView().findViewById(R.id.listView);
        waitFor("the contacts", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        row(list, 2).performClick();
        Intent received = send(page);

        assertEquals(Collections.singletonList("key-bob"), received.getStringArrayListExtra("extra_contacts_stream"));
        assertTrue(top(wrapper) instanceof SharingKindsFragment);
    }

    @Test
    public void theImagesPageSendsTheSelectedImagesOfTheMediaStore() throws InterruptedException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Three images are installed but two tiles are expected, so the entry given 0 is left out;
        // the tile at position 1 maps to media id 3, the third entry.
        StandInContent.installImages(2048, 0, 4096);
        WrapperFragment wrapper = open(R.id.tab_sharing, R.id.share_images);
        Fragment page = top(wrapper);
        AdapterView<?> grid = page.getView().findViewById(R.id.gridView);
        waitFor("the images", () -> grid.getAdapter().getCount() == 2);

        // Images are chosen through the grid's item-click path with a position and an id, as a tap
        // on the tile would do.
        grid.performItemClick(row(grid, 1), 1, grid.getAdapter().getItemId(1));
        Intent received = send(page);

        assertEquals(Collections.singletonList(Uri.parse("content://media/external/images/media/3")),
                received.getParcelableArrayListExtra("extra_image_stream"));
        assertTrue(top(wrapper) instanceof SharingKindsFragment);
    }

    /** Back on a tab page whose own back stack holds nothing yet leaves the screen. */
    @Test
    public void backOnAWrapperWithoutPagesLeavesTheScreen() {
        activity = (MainActivity) Start.launch();
        // A new WrapperFragment has no pages on its child back stack, so it does not take the back
        // press and the activity finishes.
        activity.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, WrapperFragment.newInstance()).commitNow();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * A page whose view goes and comes back shows its apps and totals again; a closed page ends its
     * thread, and one made again from its saved state shows the apps.
     */
    @Test
    public void theAppsPageComesBackWithItsViewOrItsSavedStateAndEndsItsThreadWhenClosed()
            throws InterruptedException {
        WrapperFragment wrapper = open(R.id.tab_sharing, R.id.share_apps);
        PackageListFragment page = (PackageListFragment) top(wrapper);
        waitFor("the apps", () -> page.getView().findViewById(R.id.listView).getVisibility() == View.VISIBLE);
        // Runs two rounds; each detaches and reattaches the page, which tears down and rebuilds
        // its view, and the rebuilt list must load again and respond to a tap.
        for (int i = 0; i < 2; i++) {
            row((AdapterView<?>) page.getView().findViewById(R.id.listView), 1).performClick();
            wrapper.getChildFragmentManager().beginTransaction().detach(page).commitNow();
            wrapper.getChildFragmentManager().beginTransaction().attach(page).commitNow();
            AdapterView<?> list = page.getView().findViewById(R.id.listView);
            waitFor("the apps again", () -> list.getVisibility() == View.VISIBLE);
            row(list, 1).performClick();
            ShadowLooper.idleMainLooper();
            assertTrue(Start.visibleTexts(page.getView()).toString(),
                    Start.visibleTexts(page.getView()).contains("1 item selected"));
        }
        // The page's "commandThread" is taken before the page closes, so the test can check that
        // closing ends it.
        HandlerThread thread = ReflectionHelpers.getField(page, "commandThread");
        // The state is saved while the page is still attached, for the restore below.
        Fragment.SavedState state = wrapper.getChildFragmentManager().saveFragmentInstanceState(page);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Waits up to five seconds for the thread to finish; after that it must no longer be
        // alive.
        thread.join(5000);
        assertFalse(thread.isAlive());

        // A new page built with newInstance(0) and given the saved state must load its apps once
        // it is added to the wrapper.
        PackageListFragment restored = PackageListFragment.newInstance(0);
        restored.setInitialSavedState(state);
        wrapper.addFragment(restored);
        ShadowLooper.idleMainLooper();
        waitFor("the restored apps", () -> restored.getView().findViewById(R.id.listView).getVisibility() == View.VISIBLE);
    }

    /** A reused row drops the select-all tint and the picture that an earlier contact was still decoding. */
    @Test
    public void aReusedContactRowShowsOnlyItsOwnPicture() throws IOException, InterruptedException {
        StandInContent.installContacts("Ann=key-ann", "Bob=key-bob");
        WrapperFragment wrapper = open(R.id.tab_sharing, R.id.share_contacts);
        ContactsFragment page = (ContactsFragment) top(wrapper);
        AdapterView<?> list = page.getView().findViewById(R.id.listView);
        waitFor("the contacts", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // A 3 by 3 PNG in storage gives Ann a picture that really has to be decoded.
        File photo = new File(Environment.getExternalStorageDirectory(), "ann.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Rows are passed straight to onLoadFinished with no loader, replacing what the contacts
        // query loaded; Ann's row carries the photo URI and Bob's carries none.
        MatrixCursor contacts = new MatrixCursor(ContactsFragment.ContactsQuery.PROJECTION);
        contacts.addRow(new Object[]{1, "Ann", null, null, null, Uri.fromFile(photo).toString(), "key-ann", 0});
        contacts.addRow(new Object[]{2, "Bob", null, null, null, null, "key-bob", 0});
        page.onLoadFinished(null, contacts);
        List<Runnable> decodes = new ArrayList<>();
        // Decode tasks are now only queued, so they can run after the row has moved on to another
        // contact.
        ShadowPausedAsyncTask.overrideExecutor(decodes::add);

        // One view is reused for positions 0, 1 and 2: it shows row 0, then Ann with her decode
        // pending, then Bob.
        View reused = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, reused, list);
        list.getAdapter().getView(2, reused, list);
        // Running the queued decodes late must not put Ann's picture or row 0's tint on the row
        // that now shows Bob at position 2.
        decodes.forEach(Runnable::run);
        ShadowLooper.idleMainLooper();

        ImageView picture = reused.findViewById(R.id.thumbnail);
        assertNull(picture.getColorFilter());
        assertSame(page.getThumbnail(2), ((BitmapDrawable) picture.getDrawable()).getBitmap());
    }

    /** A file of unknown type stays unchecked in a reused row; a folder that cannot be listed shows empty. */
    @Test
    public void theFilesPageChecksNoFileOfUnknownTypeAndListsAGoneFolderAsEmpty() throws IOException {
        File docs = new File(Environment.getExternalStorageDirectory(), "Documents");
        docs.mkdirs();
        File report = new File(docs, "report.txt");
        File backup = new File(docs, "backup.qqq");
        report.createNewFile();
        backup.createNewFile();
        WrapperFragment wrapper = open(R.id.tab_shared_files, R.id.share_files);
        FileBrowserFragment page = (FileBrowserFragment) top(wrapper);
        AdapterView<?> list = page.getView().findViewById(R.id.listView);
        // Opens Documents by its row index at the storage root.
        row(list, Arrays.asList(Environment.getExternalStorageDirectory().listFiles()).indexOf(docs)).performClick();
        List<File> files = Arrays.asList(docs.listFiles());

        // The row first built for report.txt is reused for backup.qqq, and tapping it must check
        // nothing because the file's type is unknown.
        View reused = row(list, files.indexOf(report));
        list.getAdapter().getView(files.indexOf(backup), reused, list).performClick();
        assertEquals(Collections.emptyList(), page.getSelectedUris());

        // Once the folder is deleted it can no longer be listed, and the page then shows only its
        // one extra row.
        report.delete();
        backup.delete();
        docs.delete();
        assertEquals(1, list.getAdapter().getCount());
    }

    /** Each refresh of the images closes the cursor that it replaces. */
    @Test
    public void anImagesRefreshClosesTheCursorItReplaces() throws InterruptedException {
        // Loads run inline, and one image gives one grid item.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StandInContent.installImages(2048);
        WrapperFragment wrapper = open(R.id.tab_sharing, R.id.share_images);
        ImagePickerFragment page = (ImagePickerFragment) top(wrapper);
        CursorAdapter grid = (CursorAdapter) ((AdapterView<?>) page.getView().findViewById(R.id.gridView)).getAdapter();
        waitFor("the images", () -> grid.getCount() == 1);
        // The cursor from before the refresh is kept, to check that swapping in the new one closes
        // it.
        Cursor first = grid.getCursor();

        page.requestUpdate();
        waitFor("a new cursor", () -> grid.getCursor() != first);
        assertTrue(first.isClosed());
    }

    /** Storage and contacts are asked for on opening the tab; a page without its permission closes. */
    @Test
    public void withoutThePermissionsTheTabAsksForThemAndAPageClosesAtOnce() {
        // openPage skips grantPermissions, so the app holds neither permission.
        WrapperFragment wrapper = openPage(R.id.tab_sharing, R.id.share_contacts);

        // Opening the tab asked for storage and contacts together in one request.
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // The contacts page closed at once, so the kinds page is on top again with one entry left
        // on the wrapper's child back stack.
        assertTrue(top(wrapper) instanceof SharingKindsFragment);
        assertEquals(1, wrapper.getChildFragmentManager().getBackStackEntryCount());
    }
}
