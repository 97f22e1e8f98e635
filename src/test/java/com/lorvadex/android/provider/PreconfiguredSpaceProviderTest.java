/*
 * Checks, through the application's ContentResolver, that the provider under BASE serves a file
 * written in the app's files directory and refuses everything else. placeInvitation installs the
 * StandInDevice, writes INVITATION to files/personal/invitation.json and fetches the resolver
 * before each test, so both tests see the same freshly written file; removeDevice uninstalls the
 * device afterwards. The first test reads the file's metadata row, its bytes and its MIME type.
 * The second checks that unserved paths, paths that use .. and every write call are rejected.
 */
package com.lorvadex.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.lorvadex.spaces.AppTest;
import com.lorvadex.spaces.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** The preconfigured space files, as the platform's spaces service reads them through a ContentResolver. */
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PreconfiguredSpaceProviderTest extends AppTest {
    /**
     * Authority prefix that each test appends a relative path to; the first segment picks the
     * directory, since personal/... is served and work/... is refused.
     */
    private static final String BASE = "content://com.lorvadex.android.default.preconfigured/";
    /**
     * Written as UTF-8; its 20 characters are all ASCII, so length() equals the byte count that
     * the SIZE assertion compares against.
     */
    private static final String INVITATION = "{\"space\":\"Personal\"}";

    private ContentResolver resolver;

    @Before
    public void placeInvitation() throws IOException {
        StandInDevice.install();
        File personal = new File(RuntimeEnvironment.getApplication().getFilesDir(), "personal");
        // The FileOutputStream below needs the parent directory to exist; a false result when it
        // already exists does no harm.
        personal.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(personal, "invitation.json"))) {
            out.write(INVITATION.getBytes(StandardCharsets.UTF_8));
        }
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void removeDevice() {
        StandInDevice.uninstall();
    }

    /** The default invitation's path: its files are named, sized, read and typed. */
    @Test
    public void aFileUnderThePersonalPathIsFoundReadAndTyped() throws IOException {
        Uri uri = Uri.parse(BASE + "personal/invitation.json");
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            // The cursor must be moved onto its row before any getter runs, or reading a column
            // fails.
            cursor.moveToFirst();
            assertEquals("invitation.json", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // SIZE is read as a long and must match the 20 bytes written in placeInvitation.
            assertEquals(INVITATION.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            assertEquals("application/json", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            assertEquals(INVITATION, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("application/json", resolver.getType(uri));
    }

    /** An unknown path, or one that climbs out of its directory, is refused; so is every write. */
    @Test
    public void nothingOutsideThePathsIsServedAndNothingIsWritten() {
        // Two refused shapes: a top directory that is not served, and a path that begins in
        // personal but climbs with .. into shared_prefs, which shows a served first segment is not
        // enough.
        for (String outside : new String[]{"work/invitation.json", "personal/../shared_prefs/x.xml"}) {
            Uri uri = Uri.parse(BASE + outside);
            // query and getType report a refused path with IllegalArgumentException, while
            // openInputStream reports it as FileNotFoundException, so each call's exception is
            // asserted on its own.
            assertThrows(IllegalArgumentException.class, () -> resolver.query(uri, null, null, null, null));
            assertThrows(IllegalArgumentException.class, () -> resolver.getType(uri));
            assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri));
        }
        Uri uri = Uri.parse(BASE + "personal/invitation.json");
        // Even the served file cannot be opened for writing; insert instead throws
        // UnsupportedOperationException.
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(uri));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, new ContentValues()));
        // delete does not throw; it reports that zero rows were removed.
        assertEquals(0, resolver.delete(uri, null, null));
    }
}
