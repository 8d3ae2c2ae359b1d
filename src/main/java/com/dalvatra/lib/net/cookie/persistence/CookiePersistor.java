package com.dalvatra.lib.net.cookie.persistence;

import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

/**
 * Where the persistent cookies outlive the process.
 */
public interface CookiePersistor {

    List<Cookie> loadAll();

    /**
     * PersistentCookieJar passes only cookies that have an expiry.
     */
    void saveAll(Collection<Cookie> cookies);

    void removeAll(Collection<Cookie> cookies);

    void clear();
}
