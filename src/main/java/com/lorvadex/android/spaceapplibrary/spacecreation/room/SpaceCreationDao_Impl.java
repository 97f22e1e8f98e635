/*
 * Implements SpaceCreationDao on top of a RoomDatabase. The constructor builds one insertion
 * adapter and three shared update statements, and every call reuses them. Each write runs in its
 * own transaction, which is marked successful only after the statement has run, so a thrown
 * exception rolls it back. getProgress returns LiveData that re-runs its query whenever the
 * invalidation tracker reports a change to the SpaceCreationProgress table, and read maps the
 * cursor row back into an entity, keeping nullable columns null.
 */
package com.lorvadex.android.spaceapplibrary.spacecreation.room;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.Set;

/**
 * SpaceCreationDao as Room 1.1.1 generates it; no annotation processor runs in this build.
 */
public class SpaceCreationDao_Impl implements SpaceCreationDao {
    /**
     * The database that every statement and query runs against; it also supplies the transactions
     * and the invalidation tracker.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter<SpaceCreationProgress> __insertionAdapterOfSpaceCreationProgress;
    private final SharedSQLiteStatement __preparedStmtOfUpdateProgress;
    private final SharedSQLiteStatement __preparedStmtOfUpdateState;
    private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

    public SpaceCreationDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSpaceCreationProgress = new EntityInsertionAdapter<SpaceCreationProgress>(__db) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an id of 0, the default of a new entity's long field, into
                // NULL, so SQLite assigns the next autoincrement id. A nonzero id is inserted as
                // given, and OR ABORT fails the insert if that id already exists.
                return "INSERT OR ABORT INTO `SpaceCreationProgress`(`id`,`spaceSerial`,`spaceId`,`state`,`progress`,`downloadId`,`invitation`,`userCancelled`,`errorCode`,`statusCode`,`spaceSwitched`,`appControlled`,`hidden`,`encrypted`,`spaceName`,`policyUrl`,`policyType`,`icon`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SpaceCreationProgress value) {
                // Bind indexes are 1-based and follow the column list in createQuery, so
                // reordering either one without the other puts values in the wrong columns.
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.spaceSerial);
                stmt.bindLong(3, value.spaceId);
                // Boxed and reference fields bind NULL when they are null, while primitive int,
                // long and boolean fields always bind a number.
                if (value.state == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindLong(4, value.state);
            }
            stmt.bindLong(5, value.progress);
            stmt.bindLong(6, value.downloadId);
            if (value.invitation == null) {
                stmt.bindNull(7);
            } else {
                stmt.bindString(7, value.invitation);
            }
            // Booleans are stored as 1 or 0.
            stmt.bindLong(8, value.userCancelled ? 1 : 0);
            stmt.bindLong(9, value.errorCode);
            stmt.bindLong(10, value.statusCode);
            stmt.bindLong(11, value.spaceSwitched ? 1 : 0);
            // A Boolean field has three stored states: null gives NULL, true gives 1 and false
            // gives 0, and read restores all three.
            if (value.appControlled == null) {
                stmt.bindNull(12);
            } else {
                stmt.bindLong(12, value.appControlled ? 1 : 0);
            }
            if (value.hidden == null) {
                stmt.bindNull(13);
            } else {
                stmt.bindLong(13, value.hidden ? 1 : 0);
            }
            if (value.encrypted == null) {
                stmt.bindNull(14);
            } else {
                stmt.bindLong(14, value.encrypted ? 1 : 0);
            }
            if (value.spaceName == null) {
                stmt.bindNull(15);
            } else {
                stmt.bindString(15, value.spaceName);
            }
            if (value.policyUrl == null) {
                stmt.bindNull(16);
            } else {
                stmt.bindString(16, value.policyUrl);
            }
            if (value.policyType == null) {
                stmt.bindNull(17);
            } else {
                stmt.bindLong(17, value.policyType);
            }
            if (value.icon == null) {
                stmt.bindNull(18);
            } else {
                stmt.bindBlob(18, value.icon);
            }
            }
        };
        // Each update's SQL is compiled once, and update hands out the cached statement through
        // acquire and release.
        this.__preparedStmtOfUpdateProgress = statement("UPDATE SpaceCreationProgress SET progress = ? WHERE id = ?");
        this.__preparedStmtOfUpdateState = statement("UPDATE SpaceCreationProgress SET state = ? WHERE id = ?");
        this.__preparedStmtOfUpdateStatus = statement(
                "UPDATE SpaceCreationProgress SET statusCode = ?, errorCode = ? WHERE id = ?");
    }

    /**
     * Wraps fixed SQL in a SharedSQLiteStatement tied to this database.
     */
    private SharedSQLiteStatement statement(final String sql) {
        return new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return sql;
            }
        };
    }

    @Override
    public long insert(SpaceCreationProgress progress) {
        // insertAndReturnId gives back the id that SQLite assigned to the new row.
        __db.beginTransaction();
        try {
            long _result = __insertionAdapterOfSpaceCreationProgress.insertAndReturnId(progress);
            // endTransaction commits only after this call. If the insert throws, this line is
            // skipped and the row is rolled back.
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void updateProgress(long id, int progress) {
        // The arguments bind in SQL order, progress first and then id.
        update(__preparedStmtOfUpdateProgress, progress, id);
    }

    @Override
    public void updateState(long id, int state) {
        update(__preparedStmtOfUpdateState, state, id);
    }

    @Override
    public void updateStatus(long id, int statusCode, int errorCode) {
        // For example, updateStatus(7, 2, -1) binds 2 to statusCode, -1 to errorCode and 7 to id,
        // so row 7 becomes FAILED with error -1.
        update(__preparedStmtOfUpdateStatus, statusCode, errorCode, id);
    }

    /** Runs an update with its arguments bound in order, in a transaction. */
    private void update(SharedSQLiteStatement statement, long... args) {
        // The statement is released in the finally block, so the next caller can reuse it even
        // when the update throws.
        final SupportSQLiteStatement _stmt = statement.acquire();
        __db.beginTransaction();
        try {
            // args[0] goes to placeholder 1, so callers must pass the arguments in SQL order; int
            // values widen to long.
            for (int _argIndex = 1; _argIndex <= args.length; _argIndex++) {
                _stmt.bindLong(_argIndex, args[_argIndex - 1]);
            }
            // An id that matches no row updates nothing and does not throw.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            statement.release(_stmt);
        }
    }

    @Override
    public LiveData<SpaceCreationProgress> getProgress(long id) {
        // The query, with its bound id, lives as long as the returned LiveData and goes back to
        // the pool only in finalize.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM SpaceCreationProgress WHERE id = ?", 1);
        _statement.bindLong(1, id);
        // ComputableLiveData runs compute on a background executor while it is active, and again
        // after each invalidate.
        return new ComputableLiveData<SpaceCreationProgress>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected SpaceCreationProgress compute() {
                // The observer is registered once, on the first compute. The tracker holds it only
                // weakly, so the _observer field keeps it alive for as long as this LiveData
                // lives.
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("SpaceCreationProgress") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            // Any write to the table, even to another row, triggers a recompute of
                            // this row.
                            invalidate();
                        }
                    };
                    __db.getInvalidationTracker().addWeakObserver(_observer);
                }
                final Cursor _cursor = __db.query(_statement);
                try {
                    // With no row for the id, for example before the insert commits, the LiveData
                    // holds null.
                    return _cursor.moveToFirst() ? read(_cursor) : null;
                } finally {
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Returns the query to Room's pool once the LiveData is garbage-collected.
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Columns are found by name, so their order in SELECT * does not matter; getColumnIndexOrThrow
     * throws IllegalArgumentException when a column is missing.
     */
    private static SpaceCreationProgress read(Cursor _cursor) {
        final SpaceCreationProgress _result = new SpaceCreationProgress();
        int _i;
        _result.id = _cursor.getLong(_cursor.getColumnIndexOrThrow("id"));
        _result.spaceSerial = _cursor.getInt(_cursor.getColumnIndexOrThrow("spaceSerial"));
        _result.spaceId = _cursor.getInt(_cursor.getColumnIndexOrThrow("spaceId"));
        _i = _cursor.getColumnIndexOrThrow("state");
        // isNull is checked first because getInt reads NULL as 0, which would lose the difference
        // between an unset state and 0.
        _result.state = _cursor.isNull(_i) ? null : _cursor.getInt(_i);
        _result.progress = _cursor.getInt(_cursor.getColumnIndexOrThrow("progress"));
        _result.downloadId = _cursor.getLong(_cursor.getColumnIndexOrThrow("downloadId"));
        _i = _cursor.getColumnIndexOrThrow("invitation");
        _result.invitation = _cursor.isNull(_i) ? null : _cursor.getString(_i);
        // Any nonzero value reads as true.
        _result.userCancelled = _cursor.getInt(_cursor.getColumnIndexOrThrow("userCancelled")) != 0;
        _result.errorCode = _cursor.getInt(_cursor.getColumnIndexOrThrow("errorCode"));
        _result.statusCode = _cursor.getInt(_cursor.getColumnIndexOrThrow("statusCode"));
        _result.spaceSwitched = _cursor.getInt(_cursor.getColumnIndexOrThrow("spaceSwitched")) != 0;
        _i = _cursor.getColumnIndexOrThrow("appControlled");
        _result.appControlled = _cursor.isNull(_i) ? null : _cursor.getInt(_i) != 0;
        _i = _cursor.getColumnIndexOrThrow("hidden");
        _result.hidden = _cursor.isNull(_i) ? null : _cursor.getInt(_i) != 0;
        _i = _cursor.getColumnIndexOrThrow("encrypted");
        _result.encrypted = _cursor.isNull(_i) ? null : _cursor.getInt(_i) != 0;
        _i = _cursor.getColumnIndexOrThrow("spaceName");
        _result.spaceName = _cursor.isNull(_i) ? null : _cursor.getString(_i);
        _i = _cursor.getColumnIndexOrThrow("policyUrl");
        _result.policyUrl = _cursor.isNull(_i) ? null : _cursor.getString(_i);
        _i = _cursor.getColumnIndexOrThrow("policyType");
        _result.policyType = _cursor.isNull(_i) ? null : _cursor.getInt(_i);
        _i = _cursor.getColumnIndexOrThrow("icon");
        _result.icon = _cursor.isNull(_i) ? null : _cursor.getBlob(_i);
        return _result;
    }
}
