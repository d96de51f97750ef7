/*
 * Contract for the app's data layer, covering paged image search, a shuffled tag list, favorite
 * storage and lookup, and a subject that announces favorite changes.
 */
package com.melvofen.model;

import android.content.Context;

import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;

import java.util.List;

public interface DataModel {

    Single<ResultHolder> getImages(String query);

    Single<ResultHolder> getMoreImages(String bookmarks, String query);

    String[] getTags();

    void randomTags(Context context);

    void saveImageItem(ImageItem item);

    void removeImageItem(ImageItem item);

    Single<ImageItem> getImageFromDb(String imageUrl);

    Single<List<ImageItem>> getFavoriteImages();

    PublishSubject<Integer> notifyFavorite();
}
