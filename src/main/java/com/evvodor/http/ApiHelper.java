/*
 * Hands out one shared Retrofit interface for the passport API, with Gson parsing response bodies
 * and RxJava Observables wrapping calls. The interface is rebuilt whenever the configured base URL
 * differs from the one it was last built with.
 */
package com.evvodor.http;

import com.evvodor.SDKAgent;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiHelper {

    private static final ApiHelper INSTANCE = new ApiHelper();

    private String baseUrl;
    private RetrofitApi retrofitApi;

    public static ApiHelper get() {
        return INSTANCE;
    }

    /**
     * 按调用时的API地址取接口，地址变了就重建
     */
    public synchronized RetrofitApi getRetrofitApi() {
        String url = SDKAgent.getSettings().getBaseUrl();
        // Example: each test starts a server on a new port and calls setBaseUrl, so the next call
        // sees a changed URL and rebuilds; getBaseUrl never returns null, so equals is safe to
        // call on url.
        if (retrofitApi == null || !url.equals(baseUrl)) {
            retrofitApi = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(RetrofitApi.class);
            // Recorded only after a successful build, so if Retrofit rejects a URL (for example,
            // one without a trailing slash), the previous pair stays in place.
            baseUrl = url;
        }
        return retrofitApi;
    }
}
