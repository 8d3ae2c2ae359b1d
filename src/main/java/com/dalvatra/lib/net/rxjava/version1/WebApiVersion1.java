/*
 * Retrofit service for RxJava 1. Every method takes the target URL and headers per call and emits
 * the raw body as a String inside a Response, leaving parsing to the caller, and the POST
 * overloads differ only in how the body is sent.
 */
package com.dalvatra.lib.net.rxjava.version1;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

import rx.Observable;

public interface WebApiVersion1 {
    @POST()
    Observable<Response<String>> executePost(@Url String url, @HeaderMap Map<String, String> headers, @Body Object body);

    @GET()
    Observable<Response<String>> executeGet(@Url String url, @HeaderMap Map<String, String> headers, @QueryMap Map<String, String> params);

    /**
     * Java picks this overload for a Map<String, String> argument because it is more specific than
     * Object.
     */
    @FormUrlEncoded
    @POST()
    Observable<Response<String>> executePost(@Url String url, @HeaderMap Map<String, String> headers, @FieldMap Map<String, String> params);

    @POST()
    Observable<Response<String>> executePost(@Url String url, @HeaderMap Map<String, String> headers, @Body RequestBody body);
}
