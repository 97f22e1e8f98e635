// Stand-in for the content provider of the platform's spaces service
// (content://com.lorvadex.android.ssm.service.provider/spaces), which SpacesManager.SpacesProvider
// reads and writes: one row per space of the SpacesService, with _id and the keys stored for it.
package com.lorvadex.android.ssm.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

public class SpacesProvider extends ContentProvider {
    public static final String AUTHORITY = "com.lorvadex.android.ssm.service.provider";

    private final SpacesService service;

    public SpacesProvider(SpacesService service) {
        this.service = service;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The projection's columns of the selected spaces; a key never set reads as null. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        if (!"/spaces".equals(uri.getPath()) || projection == null) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int spaceId : spaceIds(selection, selectionArgs)) {
            ContentValues row = service.providerRow(spaceId);
            if (row == null) {
                continue;
            }
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = "_id".equals(projection[i]) ? spaceId : row.get(projection[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    /** Sets keys in the rows of existing spaces only; returns how many rows changed. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        for (int spaceId : "/spaces".equals(uri.getPath()) ? spaceIds(selection, selectionArgs)
                : Collections.<Integer>emptyList()) {
            if (service.updateProviderRow(spaceId, values)) {
                count++;
            }
        }
        return count;
    }

    /** "_id= ?" with the id as argument, or "_id = N"; without a selection, every space. */
    private List<Integer> spaceIds(String selection, String[] selectionArgs) {
        if (selection == null) {
            return service.spaceIds();
        }
        String id = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0]
                : selection.replaceAll("[^0-9]", "");
        return Collections.singletonList(Integer.parseInt(id));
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
