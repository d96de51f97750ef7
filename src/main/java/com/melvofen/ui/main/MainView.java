/*
 * Callbacks the presenter uses to show, append or report image-loading results.
 */
package com.melvofen.ui.main;

import com.melvofen.model.ImageItem;

import java.util.List;

public interface MainView {

    void displayImages(List<ImageItem> images);
    void displayMoreImages(List<ImageItem> images);
    void displayError(String error);
    void loadMore();
}
