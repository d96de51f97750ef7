/*
 * Process-wide singleton implementing DataModel. Searches go through RestClient and are converted
 * to ResultHolder, and favorites go through the database DAO. It also holds a tag list shuffled
 * once at construction and a PublishSubject for favorite-change events.
 */
package com.melvofen.model;

import android.content.Context;

import com.melvofen.model.db.AppDatabase;

import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class AppDataManager implements DataModel {

    /**
     * Created lazily without synchronization. Only the context from the first getInstance call is
     * used.
     */
    private static AppDataManager INSTANCE;
    /**
     * Public, and the same object is returned by notifyFavorite().
     */
    public PublishSubject<Integer> notifyFavorite = PublishSubject.create();
    private String[] tags;
    private RestClient restClient;
    private AppDatabase database;

    private AppDataManager(Context context) {
        restClient = RestClient.getInstance();
        database = AppDatabase.getDatabase(context);
        // Runs only in the constructor, so later getInstance calls keep the same tag order.
        randomTags(context);


    }

    public static AppDataManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new AppDataManager(context);
        }
        return INSTANCE;
    }

    @Override
    public void randomTags(Context context) {
        final String package_name = context.getPackageName();
        final int tags_id = context.getResources().getIdentifier("tags", "array", package_name);

        // The array is copied into an ArrayList because entries must be removed, which the
        // fixed-size Arrays.asList list does not allow.
        ArrayList<String> copyTags = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(tags_id)));
        tags = new String[copyTags.size()];

        Random random = new Random();
        int i = 0;
        // Each pass moves one random remaining tag into the next slot and removes it. For example,
        // [a,b,c] with rand 1 yields b, leaving [a,c]. The loop ends when every tag is placed.
        while (copyTags.size() > 0) {
            int rand = random.nextInt(copyTags.size());
            tags[i++] = copyTags.get(rand);
            copyTags.remove(rand);
        }
    }


    @Override
    public Single<ResultHolder> getImages(String query) {
        // For the query "cats" this builds {"options":{"query":"cats"},"context":{}}.
        String data = "{\"options\":{\"query\":\"" + query + "\"},\"context\":{}}";
        System.out.println(data);
        return restClient.getApiManager().loadImages(query, query, data).map(new Function<PinterestResult, ResultHolder>() {
            @Override
            public ResultHolder apply(PinterestResult pinterestResult) throws Exception {
                return pinterestResult.convert();
            }
        });
    }

    @Override
    public String[] getTags() {
        return tags;
    }

    @Override
    public Single<ResultHolder> getMoreImages(String bookmarks, String query) {
        // The bookmark token comes from the previous page's ResultHolder, giving for example
        // "bookmarks":["tok"] so the server returns the next page.
        String data = "{\"options\":{\"query\":\"" + query + "\",\"bookmarks\":[\"" + bookmarks + "\"]},\"context\":{}}";
        return restClient.getApiManager().loadImages(query, query, data).
                map(new Function<PinterestResult, ResultHolder>() {
                    @Override
                    public ResultHolder apply(PinterestResult pinterestResult) throws Exception {
                        return pinterestResult.convert();
                    }
                });
    }

    @Override
    public Single<ImageItem> getImageFromDb(String imageUrl) {
        return database.imageItemDao().getImageItem(imageUrl);
    }

    @Override
    public void saveImageItem(ImageItem item) {
        database.imageItemDao().insert(item);
    }

    @Override
    public void removeImageItem(ImageItem item) {
        database.imageItemDao().remove(item);
    }


    @Override
    public Single<List<ImageItem>> getFavoriteImages() {
        return database.imageItemDao().getAllImageItems();
    }

    @Override
    public PublishSubject<Integer> notifyFavorite() {
        return notifyFavorite;
    }
}
