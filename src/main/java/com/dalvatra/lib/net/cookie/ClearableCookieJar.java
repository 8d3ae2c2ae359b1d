package com.dalvatra.lib.net.cookie;

import okhttp3.CookieJar;

/**
 * A cookie jar that can forget every cookie.
 */
public interface ClearableCookieJar extends CookieJar {

    /**
     * In PersistentCookieJar this empties both the memory cache and the persistor.
     */
    void clear();
}
