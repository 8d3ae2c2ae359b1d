package com.dalvatra.lib.net.rxjava.version2;

import io.reactivex.Flowable;
import okhttp3.ResponseBody;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface FileApiVersion2 {

    /** range: "bytes=N-" resumes after the N bytes already saved. */
    @Streaming
    @GET
    Flowable<ResponseBody> download(@Header("Range") String range, @Url String url);
}
