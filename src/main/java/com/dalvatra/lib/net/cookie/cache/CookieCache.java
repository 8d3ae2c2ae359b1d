package com.dalvatra.lib.net.cookie.cache;

import java.util.Collection;

import okhttp3.Cookie;

/**
 * The cookies in memory; iterating may remove the current one.
 */
public interface CookieCache extends Iterable<Cookie> {

    /** A cookie replaces the one with the same name, domain and path. */
    void addAll(Collection<Cookie> cookies);

    /**
     * Empties memory only; persisted copies belong to the jar's persistor.
     */
    void clear();
}
