/*
 * Room database for space-creation progress rows, reached through one lazily built process-wide
 * instance. getInstance rejects a null context and builds on the application context, so the
 * caller's Context isn't held. Synchronization keeps concurrent first calls from building two
 * instances.
 */
package com.lorvadex.android.spaceapplibrary.spacecreation.room;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

public abstract class SpaceCreationDatabase extends RoomDatabase {
    public abstract SpaceCreationDao creationDao();

    private static SpaceCreationDatabase instance = null;

    public static synchronized SpaceCreationDatabase getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("can't use null context to access DB");
        }

        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), SpaceCreationDatabase.class, "space_creation").build();
        }

        return instance;
    }
}
