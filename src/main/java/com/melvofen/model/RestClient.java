/*
 * RestClient builds the Retrofit ApiManager once per process and hands the same one to every
 * caller. The base address is the system property if it is set, and the built-in address
 * otherwise. The property is read only when the instance is built, so it must be set before the
 * first getInstance call.
 */
package com.melvofen.model;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/** Holds the one ApiManager of the process. */
public class RestClient {
    /** The search service's address can be set with this system property, ending in "/". */
    public static final String BASE_URL_PROPERTY = "search.baseUrl";
    private static final String BASE_URL = "https://www.pinterest.com/";

    private static RestClient INSTANCE;
    private final ApiManager apiManager;

    /**
     * Gson turns response bodies into objects, and the RxJava2 adapter lets ApiManager methods
     * return Rx types. TestSupport clears INSTANCE after setting the property so that this runs
     * again.
     */
    private RestClient() {
        apiManager = new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiManager.class);
    }

    /**
     * Lazy and synchronized, so concurrent first calls still build only one Retrofit client.
     */
    public static synchronized RestClient getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RestClient();
        }
        return INSTANCE;
    }

    public ApiManager getApiManager() {
        return apiManager;
    }
}
