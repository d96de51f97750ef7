/*
 * Gson model of the search reply. convert flattens the images of the first resource_data_cache
 * entry into ImageItems and attaches the first bookmark token for paging. The setters rebuild the
 * minimal nested structure, so the getters read their values back.
 */
package com.melvofen.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PinterestResult {
    @SerializedName("resource_data_cache")
    List<ResourceDataCache> resourceDataCacheList;
    @SerializedName("resource")
    Resource resource;

    /**
     * Only the first entry of the list is ever read.
     */
    static class ResourceDataCache {
        @SerializedName("data")
        public List<PinterestImageResult> images;
    }

    class Resource {
        @SerializedName("options")
        Options options;
    }

    class Options {
        @SerializedName("bookmarks")
        List<String> bookmarks;
    }

    public static class PinterestImageResult {
        /**
         * Map key for the one image size read. An item without this key makes getImage return
         * null.
         */
        private static final String KEY_IMAGE = "736x";

        @SerializedName("images")
        public HashMap<String, Image> images;
        @SerializedName("link")
        public String sourceUrl;
        @SerializedName("domain")
        public String author;
        @SerializedName("grid_description")
        public String description;

        private boolean isFavorite;

        public static class Image {
            public String url;
            public int width;
            public int height;

            public Image(String url) {
                this.url = url;
            }
        }

        public Image getImage() {
            return images.get(KEY_IMAGE);
        }

        public void setImageUrl(String imageUrl) {
            // The existing map is replaced by a single entry under KEY_IMAGE, so getImageUrl
            // returns this URL. Width and height stay 0.
            images = new HashMap<>();
            images.put(KEY_IMAGE, new Image(imageUrl));
        }

        public String getImageUrl() {
            return getImage().url;
        }
    }

    public ResultHolder convert() {
        final ResultHolder result = new ResultHolder();
        final List<ImageItem> imageItems = new ArrayList<>();

        // An empty cache list yields an empty item list, so the holder then has no images and only
        // a bookmark.
        for (PinterestImageResult imageResult : getImagesRequestList()) {
            final ImageItem imageItem = new ImageItem();
            imageItem.setImageUrl(imageResult.getImageUrl());
            imageItem.setAuthor(imageResult.author);
            imageItem.setSourceUrl(imageResult.sourceUrl);
            imageItem.setDescription(imageResult.description);
            // Width and height are read from the same KEY_IMAGE entry as the URL.
            imageItem.setWidth(imageResult.getImage().width);
            imageItem.setHeight(imageResult.getImage().height);
            imageItems.add(imageItem);
        }

        result.setImages(imageItems);
        result.setBookmarks(getBookmarks());
        return result;
    }

    public String getBookmarks() {
        if (resource != null && resource.options != null && resource.options.bookmarks != null) {
            // Only the first bookmark is used. When any level of the chain is absent, an empty
            // string is returned instead.
            return resource.options.bookmarks.get(0);
        } else {
            return "";
        }
    }

    public void setBookmarks(String bookmark) {
        resource = new Resource();
        resource.options = new Options();
        resource.options.bookmarks = new ArrayList<>();
        resource.options.bookmarks.add(bookmark);
    }

    public void setImagesRequestList(List<PinterestImageResult> imagesList) {
        resourceDataCacheList = new ArrayList<>();
        resourceDataCacheList.add(new ResourceDataCache());
        resourceDataCacheList.get(0).images = imagesList;
    }

    /**
     * If the list has no entries, a new empty list is returned rather than null.
     */
    private List<PinterestImageResult> getImagesRequestList() {
        if (resourceDataCacheList.size() > 0) {
            return resourceDataCacheList.get(0).images;
        }
        return new ArrayList<>();
    }

}
