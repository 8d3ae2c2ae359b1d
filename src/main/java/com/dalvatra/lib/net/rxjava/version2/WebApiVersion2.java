/*
 * Retrofit service for RxJava 2 that mirrors the RxJava 1 interface with Flowable results. The URL
 * and headers come per call, and the body arrives unparsed as a String inside a Response.
 */
package com.dalvatra.lib.net.rxjava.version2;

import io.reactivex.Flowable;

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

public interface WebApiVersion2 {

    /**
     * Each params entry is appended to the URL as a query parameter.
     */
    @GET()
    Flowable<Response<String>> executeGet(@Url String url,
                                          @HeaderMap Map<String, String> headers,
                                          @QueryMap Map<String, String> params);

    @POST()
    Flowable<Response<String>> executePost(@Url String url,
                                           @HeaderMap Map<String, String> headers,
                                           @Body Object body);

    /**
     * Sends params as form fields. A Map<String, String> argument binds here rather than to the
     * Object overload, while a RequestBody goes to the last overload and is sent as is.
     */
    @FormUrlEncoded
    @POST()
    Flowable<Response<String>> executePost(@Url String url,
                                           @HeaderMap Map<String, String> headers,
                                           @FieldMap Map<String, String> params);

    @POST()
    Flowable<Response<String>> executePost(@Url String url,
                                           @HeaderMap Map<String, String> headers,
                                           @Body RequestBody body);
}
