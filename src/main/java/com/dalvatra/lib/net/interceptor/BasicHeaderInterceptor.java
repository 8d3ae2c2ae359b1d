/*
 * An OkHttp interceptor that rebuilds each request with the User-Agent fixed at construction
 * before passing it down the chain.
 */
package com.dalvatra.lib.net.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sends the client's User-Agent with every request.
 */
public class BasicHeaderInterceptor implements Interceptor {

    private final String userAgent;

    public BasicHeaderInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any User-Agent the request already carries instead of adding a second
        // one.
        return chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build());
    }
}
