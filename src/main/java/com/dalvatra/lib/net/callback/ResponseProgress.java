package com.dalvatra.lib.net.callback;

import okhttp3.HttpUrl;

/**
 * Told how much of a response body has been read.
 */
public interface ResponseProgress {

    /**
     * url tells the calls apart, so one listener can follow several.
     */
    void update(HttpUrl url, long bytesRead, long contentLength);
}
