/*
 * PinterestResultTest checks that Gson reads a search response into PinterestResult and that
 * convert maps it to ResultHolder.
 */
package com.melvofen.model;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import org.junit.Test;

public class PinterestResultTest {

    @Test
    public void convertReadsEachResultAndTheFirstBookmark() {
        // The item's URL and size come from the "736x" image, not "236x". The author comes from
        // domain and the description from grid_description. The first of two bookmarks is kept.
        String json = "{\"resource_data_cache\":[{\"data\":[{\"images\":{\"236x\":{\"url\":\"small\"},"
                + "\"736x\":{\"url\":\"big\",\"width\":736,\"height\":500}},\"link\":\"source\","
                + "\"domain\":\"author\",\"grid_description\":\"text\"}]}],"
                + "\"resource\":{\"options\":{\"bookmarks\":[\"next\",\"other\"]}}}";
        ResultHolder result = new Gson().fromJson(json, PinterestResult.class).convert();

        ImageItem item = result.getImages().get(0);
        assertEquals("big", item.getImageUrl());
        assertEquals(736, item.getWidth());
        assertEquals("source", item.getSourceUrl());
        assertEquals("author", item.getAuthor());
        assertEquals("text", item.getDescription());
        assertEquals("next", result.getBookmarks());
        // A response without resource options gives "" as the bookmark.
        assertEquals("", new Gson().fromJson("{\"resource_data_cache\":[]}", PinterestResult.class).getBookmarks());
    }
}
