/*
 * Stores cookies in the private "CookiePersistence" preferences, keyed by SetCookieCache.key, so a
 * stored entry and its cache entry share one identity. loadAll rebuilds each cookie by parsing the
 * stored text against a URL taken from its key. Writes use apply, which updates memory at once and
 * writes to disk in the background.
 */
package com.dalvatra.lib.net.cookie.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvatra.lib.net.cookie.cache.SetCookieCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/**
 * Keeps each cookie in SharedPreferences as its Set-Cookie text, under
 * "scheme://domain/path|name".
 */
public class SharedPrefsCookiePersistor implements CookiePersistor {

    private final SharedPreferences preferences;

    public SharedPrefsCookiePersistor(Context context) {
        preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    @Override
    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            HttpUrl url = HttpUrl.parse(entry.getKey().substring(0, entry.getKey().lastIndexOf('|')));
            // An entry whose url or cookie text does not parse is skipped instead of failing the
            // whole load.
            Cookie cookie = url == null ? null : Cookie.parse(url, String.valueOf(entry.getValue()));
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    @Override
    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            // A cookie with the same key overwrites the stored one, matching how the cache
            // replaces it.
            editor.putString(SetCookieCache.key(cookie), cookie.toString());
        }
        editor.apply();
    }

    @Override
    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            // Removes by the same key that saveAll wrote, so the cookie's value does not matter
            // here.
            editor.remove(SetCookieCache.key(cookie));
        }
        editor.apply();
    }

    @Override
    public void clear() {
        preferences.edit().clear().apply();
    }
}
