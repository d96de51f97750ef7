/*
 * AppDatabase is the Room database holding the ImageItem favorites table. It is opened lazily as
 * one per-process instance, which callers get through getDatabase.
 */
package com.melvofen.model.db;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

import com.melvofen.model.ImageItem;

/**
 * Version 1 with no exported schema. Changing ImageItem's columns needs a version bump and a
 * migration or a destructive fallback.
 */
@Database(entities = {ImageItem.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static AppDatabase INSTANCE;

    public abstract ImageItemDao imageItemDao();

    // The application context is used so the singleton does not hold on to the activity that first
    // asked for it. TestSupport closes INSTANCE and clears it between runs.
    public static synchronized AppDatabase getDatabase(Context context) {
        if (INSTANCE == null) {
            // The screen saves and removes favorites on the main thread.
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "images.db")
                    .allowMainThreadQueries()
                    .build();
        }
        return INSTANCE;
    }
}
