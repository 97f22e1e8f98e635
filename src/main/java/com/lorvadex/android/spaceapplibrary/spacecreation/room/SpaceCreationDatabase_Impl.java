/*
 * Supplies the concrete Room wiring for SpaceCreationDatabase: the single-table schema at version
 * 1, an open helper that creates, drops and validates it, change tracking for that table, table
 * clearing and a lazily created DAO. createOpenHelper gives Room a RoomOpenHelper whose delegate
 * runs when the file is created, opened or migrated, then builds the platform helper from the
 * configuration. The identity string written into room_master_table matches the literal given to
 * RoomOpenHelper, so Room can tell whether a file on disk belongs to this schema.
 */
package com.lorvadex.android.spaceapplibrary.spacecreation.room;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class SpaceCreationDatabase_Impl extends SpaceCreationDatabase {
    /**
     * volatile lets the unsynchronized fast path in creationDao see a fully published DAO.
     */
    private volatile SpaceCreationDao cachedCreationDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate(1) sets the schema version. A file at another version goes through Room's
        // migration path, and validateMigration below checks the result.
        final RoomOpenHelper callback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Column names, types, NOT NULL flags and the primary key must match
                // validateMigration's expected columns, or a migrated table fails that check.
                db.execSQL("CREATE TABLE IF NOT EXISTS `SpaceCreationProgress` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `spaceSerial` INTEGER NOT NULL, `spaceId` INTEGER NOT NULL, `state` INTEGER, `progress` INTEGER NOT NULL, `downloadId` INTEGER NOT NULL, `invitation` TEXT, `userCancelled` INTEGER NOT NULL, `errorCode` INTEGER NOT NULL, `statusCode` INTEGER NOT NULL, `spaceSwitched` INTEGER NOT NULL, `appControlled` INTEGER, `hidden` INTEGER, `encrypted` INTEGER, `spaceName` TEXT, `policyUrl` TEXT, `policyType` INTEGER, `icon` BLOB)");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"3d31bc37987795ecf76f8f5d5c778787\")");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Only the data table is dropped; room_master_table stays.
                db.execSQL("DROP TABLE IF EXISTS `SpaceCreationProgress`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase db) {
                // mCallbacks holds the callbacks added on the builder and is null when none were
                // added.
                if (SpaceCreationDatabase_Impl.this.mCallbacks != null) {
                    int _size = SpaceCreationDatabase_Impl.this.mCallbacks.size();

                    for (int _i = 0; _i < _size; ++_i) {
                        SpaceCreationDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
                    }
                }

            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The database is recorded and the invalidation tracker set up before the user
                // callbacks run, so those callbacks can already use both.
                SpaceCreationDatabase_Impl.this.mDatabase = db;
                SpaceCreationDatabase_Impl.this.internalInitInvalidationTracker(db);
                if (SpaceCreationDatabase_Impl.this.mCallbacks != null) {
                    int _size = SpaceCreationDatabase_Impl.this.mCallbacks.size();

                    for (int _i = 0; _i < _size; ++_i) {
                        SpaceCreationDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
                    }
                }

            }

            @Override
            protected void validateMigration(SupportSQLiteDatabase db) {
                // The last Column argument is the primary-key position, so only id is 1; the
                // boolean is the NOT NULL flag.
                HashMap<String, TableInfo.Column> columns = new HashMap(18);
                columns.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
                columns.put("spaceSerial", new TableInfo.Column("spaceSerial", "INTEGER", true, 0));
                columns.put("spaceId", new TableInfo.Column("spaceId", "INTEGER", true, 0));
                columns.put("state", new TableInfo.Column("state", "INTEGER", false, 0));
                columns.put("progress", new TableInfo.Column("progress", "INTEGER", true, 0));
                columns.put("downloadId", new TableInfo.Column("downloadId", "INTEGER", true, 0));
                columns.put("invitation", new TableInfo.Column("invitation", "TEXT", false, 0));
                columns.put("userCancelled", new TableInfo.Column("userCancelled", "INTEGER", true, 0));
                columns.put("errorCode", new TableInfo.Column("errorCode", "INTEGER", true, 0));
                columns.put("statusCode", new TableInfo.Column("statusCode", "INTEGER", true, 0));
                columns.put("spaceSwitched", new TableInfo.Column("spaceSwitched", "INTEGER", true, 0));
                columns.put("appControlled", new TableInfo.Column("appControlled", "INTEGER", false, 0));
                columns.put("hidden", new TableInfo.Column("hidden", "INTEGER", false, 0));
                columns.put("encrypted", new TableInfo.Column("encrypted", "INTEGER", false, 0));
                columns.put("spaceName", new TableInfo.Column("spaceName", "TEXT", false, 0));
                columns.put("policyUrl", new TableInfo.Column("policyUrl", "TEXT", false, 0));
                columns.put("policyType", new TableInfo.Column("policyType", "INTEGER", false, 0));
                columns.put("icon", new TableInfo.Column("icon", "BLOB", false, 0));
                HashSet<TableInfo.ForeignKey> foreignKeys = new HashSet(0);
                HashSet<TableInfo.Index> indices = new HashSet(0);
                TableInfo _infoSpaceCreationProgress = new TableInfo("SpaceCreationProgress", columns, foreignKeys, indices);
                TableInfo _existingSpaceCreationProgress = TableInfo.read(db, "SpaceCreationProgress");
                // Any difference, such as a missing column or a changed type, stops the open with
                // both table descriptions in the message.
                if (!_infoSpaceCreationProgress.equals(_existingSpaceCreationProgress)) {
                    throw new IllegalStateException("Migration didn't properly handle SpaceCreationProgress(com.lorvadex.android.spaceapplibrary.spacecreation.room.SpaceCreationProgress).\n Expected:\n" + _infoSpaceCreationProgress + "\n" + " Found:\n" + _existingSpaceCreationProgress);
                }
            }
        }, "3d31bc37987795ecf76f8f5d5c778787");
        SupportSQLiteOpenHelper.Configuration _sqliteBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(callback).build();
        SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteBuilder);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Only SpaceCreationProgress is tracked, so LiveData queries on it refresh when its rows
        // change.
        return new InvalidationTracker(this, new String[]{"SpaceCreationProgress"});
    }

    @Override
    public void clearAllTables() {
        // The main thread is refused because the delete and VACUUM below run synchronously.
        super.assertNotMainThread();
        SupportSQLiteDatabase db = super.getOpenHelper().getWritableDatabase();
        try {
            // The delete runs inside a transaction, so a failure rolls it back.
            super.beginTransaction();
            db.execSQL("DELETE FROM `SpaceCreationProgress`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, a full WAL checkpoint moves the deletions into the main
            // file. VACUUM then runs only outside an enclosing transaction, where SQLite allows
            // it.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public SpaceCreationDao creationDao() {
        // Double-checked creation: the lock is taken only while the DAO is still missing, and
        // every later call returns the same instance.
        if (this.cachedCreationDao != null) {
            return this.cachedCreationDao;
        } else {
            synchronized(this) {
                if (this.cachedCreationDao == null) {
                    this.cachedCreationDao = new SpaceCreationDao_Impl(this);
                }

                return this.cachedCreationDao;
            }
        }
    }
}
