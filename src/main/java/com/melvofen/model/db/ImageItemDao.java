/*
 * ImageItemDao holds the Room queries over stored favorites: look one up by URL, save, delete and
 * list all. Lookups return Single, so callers choose their thread. Insert and delete run on the
 * caller's thread.
 */
package com.melvofen.model.db;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.melvofen.model.ImageItem;

import io.reactivex.Single;

import java.util.List;

@Dao
public interface ImageItemDao {

    /** Fails with EmptyResultSetException when no item with this URL is stored. */
    @Query("SELECT * FROM ImageItem WHERE imageUrl = :imageUrl")
    Single<ImageItem> getImageItem(String imageUrl);

    /**
     * REPLACE means that saving the same URL twice leaves a single row that holds the latest
     * values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ImageItem item);

    /**
     * Room deletes by primary key, so only the item's imageUrl has to match the stored row.
     */
    @Delete
    void remove(ImageItem item);

    /**
     * No ORDER BY, so the row order is whatever SQLite returns. An empty table gives an empty
     * list, not an error.
     */
    @Query("SELECT * FROM ImageItem")
    Single<List<ImageItem>> getAllImageItems();
}
