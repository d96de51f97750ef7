/*
 * ImageItem is one image with its author, source link, description and size, plus a favorite flag.
 * It serves both as a row of a search page and, through Room, as a stored favorite. Only favorites
 * are written to the table. The row's key is the image URL, so two results with the same URL share
 * one stored row.
 */
package com.melvofen.model;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/** A search result; stored favorites are its rows, keyed by the image's URL. */
@Entity
public class ImageItem {
    @PrimaryKey
    @NonNull
    private String imageUrl = "";
    private String author;
    private String sourceUrl;
    private String description;
    private int width;
    private int height;
    /**
     * The row's checkbox sets this before saving, so rows saved from it read back as favorites.
     * BrowseTest checks this on the stored item.
     */
    private boolean favorite;

    @NonNull
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(@NonNull String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
