package com.lorvadex.spaces;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device's own content that the sharing pages read (test side): the contacts provider
 * (com.android.contacts: the contacts list by name) and the media provider (media: the external
 * images with their sizes). Robolectric has neither. Also another app's provider of files, which
 * shares from that app point to.
 */
public final class StandInContent {
    private StandInContent() {
    }

    /** The contacts provider with the given contacts, each "name=lookup key". */
    public static void installContacts(String... contacts) {
        final Map<String, String> byName = new TreeMap<>();
        for (String contact : contacts) {
            String[] parts = contact.split("=", 2);
            byName.put(parts[0], parts[1]);
        }
        ContentProvider provider = ContentProviderController.of(new Provider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                MatrixCursor cursor = new MatrixCursor(projection);
                int id = 1;
                // By name, as the primary sort key orders them.
                for (Map.Entry<String, String> contact : byName.entrySet()) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        if (ContactsContract.Contacts._ID.equals(projection[i])) {
                            row[i] = id;
                        } else if (ContactsContract.Contacts.DISPLAY_NAME_PRIMARY.equals(projection[i])) {
                            row[i] = contact.getKey();
                        } else if (ContactsContract.Contacts.LOOKUP_KEY.equals(projection[i])) {
                            row[i] = contact.getValue();
                        }
                    }
                    cursor.addRow(row);
                    id++;
                }
                return cursor;
            }
        }).create(ContactsContract.AUTHORITY).get();
        // The platform hands a URI with this user's id in its authority to the same provider.
        ShadowContentResolver.registerProviderInternal(UserHandle.myUserId() + "@" + ContactsContract.AUTHORITY,
                provider);
    }

    /** The media provider with external images of the given sizes in bytes; ids start at 1. */
    public static void installImages(final long... sizes) {
        ContentProviderController.of(new Provider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                MatrixCursor cursor = new MatrixCursor(projection);
                if (!uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                    return cursor;
                }
                // The one kind of selection asked for: "column > number" on the size.
                Matcher larger = Pattern.compile("_size > (\\d+)").matcher(selection == null ? "" : selection);
                long least = larger.matches() ? Long.parseLong(larger.group(1)) + 1 : Long.MIN_VALUE;
                for (int id = 1; id <= sizes.length; id++) {
                    if (sizes[id - 1] >= least) {
                        List<Object> row = new ArrayList<>();
                        for (String column : projection) {
                            row.add(MediaStore.Images.Media._ID.equals(column) ? id : sizes[id - 1]);
                        }
                        cursor.addRow(row);
                    }
                }
                return cursor;
            }
        }).create(MediaStore.AUTHORITY);
    }

    /** Another app's provider of external storage's files by name: content://authority/name. */
    public static void installFiles(String authority) {
        ContentProviderController.of(new Provider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
                cursor.addRow(new Object[]{uri.getLastPathSegment()});
                return cursor;
            }

            @Override
            public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
                return ParcelFileDescriptor.open(new File(Environment.getExternalStorageDirectory(),
                        uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }).create(authority);
    }

    private abstract static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
