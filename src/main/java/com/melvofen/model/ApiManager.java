/*
 * Retrofit declaration of a single GET search call. The search term goes in both q and
 * term_meta[], JSON options go in data, and the reply is parsed into a PinterestResult Single.
 */
package com.melvofen.model;

import io.reactivex.Single;

import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface ApiManager {

    @Headers("X-Requested-With: XMLHttpRequest")
    @GET("resource/SearchResource/get/?source_url=/search/pins/?rs=typed")
    Single<PinterestResult> loadImages(@Query("q") String keyWord,
                                       @Query("term_meta[]") String query,
                                       @Query("data") String data);
}
