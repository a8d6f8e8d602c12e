/*
 * Declares the two passport GET calls; each sends the given map as query parameters and emits one
 * parsed Response through an Observable.
 */
package com.evvodor.http;

import java.util.Map;

import retrofit2.http.GET;
import retrofit2.http.QueryMap;
import rx.Observable;

public interface RetrofitApi {

    @GET("v6/account/login.do")
    Observable<Response> login(@QueryMap Map<String, String> params);

    @GET("v6/account/verify.do")
    Observable<Response> verifyGumpId(@QueryMap Map<String, String> params);
}
