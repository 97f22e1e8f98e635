/*
 * Wraps a provider cursor so that it shows one extra string column, mime_type, which holds the
 * same fixed value on every row. The extra column sits at the index equal to the wrapped cursor's
 * column count. Every lookup by index or by name checks for that extra column first and otherwise
 * defers to the wrapped cursor.
 */
package com.lorvadex.android.provider;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.MediaStore;

import java.util.Arrays;

/**
 * Adds the column mime_type, holding the item's MIME type, after the cursor's own columns, for
 * older clients that read the type from the cursor, as from MediaStore, rather than from getType.
 */
public class LegacyCursorWrapper extends CursorWrapper {
    private static final String MIME_TYPE = MediaStore.MediaColumns.MIME_TYPE;

    private final String mimeType;
    private final int mimeTypeColumn;

    public LegacyCursorWrapper(Cursor cursor, String mimeType) {
        super(cursor);
        this.mimeType = mimeType;
        // Read once here: for a wrapped cursor with 3 columns, the extra column is index 3 and
        // getColumnCount answers 4.
        mimeTypeColumn = cursor.getColumnCount();
    }

    @Override
    public int getColumnCount() {
        return mimeTypeColumn + 1;
    }

    @Override
    public String[] getColumnNames() {
        // copyOf pads the array with one null slot at the end, which the next line fills with the
        // column name.
        String[] names = Arrays.copyOf(super.getColumnNames(), mimeTypeColumn + 1);
        names[mimeTypeColumn] = MIME_TYPE;
        return names;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnIndex == mimeTypeColumn ? MIME_TYPE : super.getColumnName(columnIndex);
    }

    @Override
    public int getColumnIndex(String columnName) {
        return MIME_TYPE.equals(columnName) ? mimeTypeColumn : super.getColumnIndex(columnName);
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) {
        return MIME_TYPE.equals(columnName) ? mimeTypeColumn : super.getColumnIndexOrThrow(columnName);
    }

    @Override
    public int getType(int columnIndex) {
        return columnIndex == mimeTypeColumn ? FIELD_TYPE_STRING : super.getType(columnIndex);
    }

    @Override
    public boolean isNull(int columnIndex) {
        // For the extra index this is false whatever mimeType holds; every other index asks the
        // wrapped cursor.
        return columnIndex != mimeTypeColumn && super.isNull(columnIndex);
    }

    @Override
    public String getString(int columnIndex) {
        return columnIndex == mimeTypeColumn ? mimeType : super.getString(columnIndex);
    }
}
