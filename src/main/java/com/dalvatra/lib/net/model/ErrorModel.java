package com.dalvatra.lib.net.model;

/**
 * A server error that an IResponseInterceptor found in a response body.
 */
public interface ErrorModel {

    /**
     * Message parsed by IResponseInterceptor.parseError from the body.
     */
    String getErrorMsg();
}
