/*
 * An OkHttp EventListener that measures each call from callStart to callEnd and logs the time at
 * debug level. A failed call is logged at warn level with its exception.
 */
package com.dalvatra.lib.net.interceptor;

import com.dalvatra.lib.log.ILogger;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.EventListener;

/**
 * Logs how long each call takes and why one fails.
 */
public class HttpEventListener extends EventListener {

    /**
     * Set in callStart and read in callEnd; callFailed ignores it, so failures are logged without
     * a duration.
     */
    private long start;

    @Override
    public void callStart(Call call) {
        start = System.currentTimeMillis();
    }

    @Override
    public void callEnd(Call call) {
        ILogger.getLogger(ILogger.HTTP_MODULE).debug(call.request().url() + " took "
                + (System.currentTimeMillis() - start) + " ms");
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        ILogger.getLogger(ILogger.HTTP_MODULE).warn(call.request().url() + " failed", ioe);
    }
}
