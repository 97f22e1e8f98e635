package com.lorvadex.android.spaceapplibrary.spacecreation.room;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;

/**
 * The space-creation rows. Its implementation, SpaceCreationDao_Impl, is written the way Room
 * generates it. Writes must not run on the main thread.
 */
@Dao
public interface SpaceCreationDao {
    /** @return the new row's id */
    @Insert
    long insert(SpaceCreationProgress progress);

    @Query("SELECT * FROM SpaceCreationProgress WHERE id = :id")
    LiveData<SpaceCreationProgress> getProgress(long id);

    @Query("UPDATE SpaceCreationProgress SET progress = :progress WHERE id = :id")
    void updateProgress(long id, int progress);

    @Query("UPDATE SpaceCreationProgress SET state = :state WHERE id = :id")
    void updateState(long id, int state);

    @Query("UPDATE SpaceCreationProgress SET statusCode = :statusCode, errorCode = :errorCode WHERE id = :id")
    void updateStatus(long id, int statusCode, int errorCode);
}
