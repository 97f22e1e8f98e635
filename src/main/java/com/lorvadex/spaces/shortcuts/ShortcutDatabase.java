/*
 * Implements the shortcut store on a SQLite table with one row per shortcut, keyed by package,
 * class and space id. Each method opens the database, performs one operation and closes it again,
 * so no connection is held between calls.
 */
package com.lorvadex.spaces.shortcuts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class ShortcutDatabase extends SQLiteOpenHelper implements ShortcutStore {

    private static int DATABASE_VERSION = 1;
    private static String DATABASE_NAME = "shortcut_database";

    public ShortcutDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // display_name is not part of the primary key, so the same activity in the same space can
        // hold only one row, whatever its label.
        db.execSQL("CREATE TABLE IF NOT EXISTS shortcuts(" +
                "space_id int, " +
                "package_name string, " +
                "class_name string, " +
                "display_name string, " +
                "primary key (package_name, class_name, space_id)" +
                ");");
    }

    /**
     * The database is at version 1, so there is no earlier schema to migrate from.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Do nothing
    }

    @Override
    public void addShortcut(ShortcutEntry shortcut) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("class_name", shortcut.className);
        values.put("package_name", shortcut.packageName);
        values.put("space_id", shortcut.spaceId);
        values.put("display_name", shortcut.label);
        db.insert("shortcuts", null, values);
        db.insertWithOnConflict("shortcuts", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    @Override
    public ArrayList<ShortcutEntry> getShortcuts() {
        ArrayList<ShortcutEntry> entries = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Columns come back in the order listed here: index 1 is the package, 0 the class, 2 the
        // space id and 3 the label, matching the ShortcutEntry constructor order.
        Cursor c = db.query("shortcuts", new String[] {
                "class_name", "package_name", "space_id", "display_name"
        }, null, null, null, null, null);
        // The count check matters because the loop moves forward before reading; on an empty
        // cursor isLast is false, so the loop would read past the end.
        if (c.getCount() > 0) {
            while (!c.isLast()) {
                c.moveToNext();
                entries.add(new ShortcutEntry(c.getString(1), c.getString(0), c.getInt(2), c.getString(3)));
            }
        }
        c.close();
        db.close();
        return entries;
    }

    @Override
    public void removeSpace(int spaceId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("shortcuts", "space_id is ?", new String[] { String.valueOf(spaceId) });
        db.close();
    }

    @Override
    public void removeShortcut(ShortcutEntry shortcut) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("shortcuts", "space_id is ? and class_name is ? and package_name is ?", new String[] {
                String.valueOf(shortcut.spaceId),
                shortcut.className,
                shortcut.packageName
        });
        db.close();
    }
}
