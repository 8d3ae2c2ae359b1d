package com.dalvatra.lib.net.request;

import java.util.HashMap;

/**
 * Request parameters; putParams chains and leaves out null values.
 */
public class RequestParams extends HashMap<String, String> {

    /**
     * A null value skips the put, so an earlier value under the same key stays in the map.
     */
    public RequestParams putParams(String key, Object value) {
        if (value != null) {
            put(key, String.valueOf(value));
        }
        return this;
    }
}
