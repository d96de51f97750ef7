/*
 * ResultHolder is a plain holder of one page of items and its bookmark. PinterestResultTest shows
 * the first bookmark being kept, and "" when the response has none.
 */
package com.melvofen.model;

import java.util.List;

/** One page of search results and the token that asks for the next page. */
public class ResultHolder {
    private List<ImageItem> images;
    private String bookmarks;

    public List<ImageItem> getImages() {
        return images;
    }

    public void setImages(List<ImageItem> images) {
        this.images = images;
    }

    public String getBookmarks() {
        return bookmarks;
    }

    public void setBookmarks(String bookmarks) {
        this.bookmarks = bookmarks;
    }
}
