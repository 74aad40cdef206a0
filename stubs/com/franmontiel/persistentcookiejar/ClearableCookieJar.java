// Stand-in for com.franmontiel.persistentcookiejar.ClearableCookieJar (PersistentCookieJar library,
// not served here): an OkHttp cookie jar that can forget every cookie it holds.
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {
    void clear();
}
