/*
 * Loads image lists one tag at a time from the model and passes them to the view. findTag walks
 * the model's tags in order and advances currentPage after each full pass; loadImages uses that to
 * choose a first-page or a paged request. Each request's images are swapped for stored copies
 * where the model has them. Shared fields link the calls: makingRequest blocks overlapping loads,
 * pagingHash carries the bookmark into the next paged request, and emptyList chooses between
 * replacing and appending.
 */
package com.melvofen.ui.main;

import android.content.Context;
import android.util.Log;

import com.melvofen.model.DataModel;
import com.melvofen.model.ImageItem;
import com.melvofen.model.ResultHolder;
import com.melvofen.ui.base.BasePresenter;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class MainPresenter extends BasePresenter  {
    private static final String TAG = "MainPresenter";
    private DataModel model;
    private MainView view;
    private int currentTagIndex = 0;
    public int currentPage = 0;
    public String pagingHash = "";
    public boolean emptyList = true;
    public boolean makingRequest = false;


    public MainPresenter(DataModel model, MainView view) {
        this.model = model;
        this.view = view;
    }

    /**
     * Resets paging so the next findTag starts again at the first tag on page 0, and the next
     * result replaces the list.
     */
    public void clear(){
        currentTagIndex=0;
        currentPage = 0;
        makingRequest = false;
        emptyList = true;
        pagingHash = "";
    }

    public void loadImages() {
        if(makingRequest) return;
        String tag = findTag();
        Log.e(TAG, "loadImages: LOAD TAG " + tag + " withHash " + !pagingHash.equals("") );
        Single<ResultHolder> single;
        // findTag runs first and may bump currentPage. With 3 tags, calls one to three stay on
        // page 0; the fourth wraps the index and sets page 1, so it uses getMoreImages.
        if(currentPage == 0) {
            single = model.getImages(tag);
        } else {
            single = model.getMoreImages(pagingHash, tag);
        }
        // The flag is not yet set here, so a null request leaves later calls free to retry.
        if(single == null) return;

        makingRequest = true;

        addSubscriber(single
                .flatMap(new Function<ResultHolder,SingleSource<ResultHolder>>() {

                    @Override
                    public SingleSource<ResultHolder> apply(final ResultHolder resultHolder) throws Exception {

                        // Prefer the stored copy of each image, falling back to the fetched one
                        return Observable.fromIterable(resultHolder.getImages()).map(new Function<ImageItem, ImageItem>() {
                            @Override
                            public ImageItem apply(final ImageItem image) throws Exception {
                                // blockingGet runs on the io scheduler thread; if the lookup
                                // fails, the fetched item is kept.
                                return model.getImageFromDb(image.getImageUrl())
                                        .onErrorReturn(new Function<Throwable, ImageItem>() {
                                    @Override
                                    public ImageItem apply(Throwable throwable) throws Exception {
                                        return image;
                                    }
                                }).blockingGet();
                            }
                        }).toList().map(new Function<List<ImageItem>, ResultHolder>() {
                            @Override
                            public ResultHolder apply(List<ImageItem> imagesFromDb) throws Exception {
                                resultHolder.setImages(imagesFromDb);
                                return resultHolder;
                            }
                        });
                    }
                })

                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<ResultHolder>() {
                    @Override
                    public void onSuccess(ResultHolder value) {
                        makingRequest = false;
                        // The bookmark is stored for the next getMoreImages call.
                        pagingHash = value.getBookmarks();
                        if(emptyList) {
                            view.displayImages(value.getImages());
                            emptyList = false;
                        } else
                            view.displayMoreImages(value.getImages());
                    }
                    @Override
                    public void onError(Throwable e) {
                        // Clearing the flag on failure lets the next loadImages call retry.
                        makingRequest = false;
                        System.out.println("Error: " + e.getMessage());
                        view.displayError(e.getMessage());
                    }
                }));
    }

    public String findTag() {
        String toReturn;
        // Once all tags are used, start over and move to the next page
        if (currentTagIndex >= model.getTags().length) {
            currentTagIndex = 0;
            currentPage++;
        }

        toReturn = model.getTags()[currentTagIndex];

        currentTagIndex++;

        return toReturn;
    }

    public void randomTags(Context context){
        model.randomTags(context);
    }
}
