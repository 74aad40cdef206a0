/*
 * Builds a PersistentCookieJar from a SetCookieCache and a SharedPrefsCookiePersistor over the
 * application context. It saves cookies for two hosts and checks what loadForRequest returns for
 * each host and for a third one. It also checks that a cookie with the same name replaces the
 * older one, that a new jar over the same context still has the persistent cookies, and that
 * clear() empties storage. The only state shared between jars is what the persistor keeps in
 * shared preferences.
 */
package com.dallator.cnArcher.base.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

/** The cookie jar RetrofitConfig builds its client with (RetrofitConfig can't compile yet). */
@RunWith(RobolectricTestRunner.class)
public class PersistentCookieJarTest {

    private static ClearableCookieJar newJar(Context context) {
        // Each call creates a new in-memory cache, so a second jar only sees what it loads from
        // the persistor.
        return new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
    }

    private static String names(List<Cookie> cookies) {
        StringBuilder names = new StringBuilder();
        for (Cookie cookie : cookies) {
            names.append(cookie.name()).append('=').append(cookie.value()).append(' ');
        }
        // Gives the cookies as space-separated name=value pairs in the order the jar returns them,
        // trimmed of the last space.
        return names.toString().trim();
    }

    @Test
    public void cookiesAreSentBackPerHostReplacedKeptAcrossRestartAndCleared() {
        Context context = RuntimeEnvironment.getApplication();
        HttpUrl cloud = HttpUrl.get("https://cloud.example.test/api/v1/login");
        HttpUrl radio = HttpUrl.get("http://radio.example.test/index.html");
        ClearableCookieJar jar = newJar(context);
        jar.saveFromResponse(cloud, Arrays.asList(
                Cookie.parse(cloud, "sid=abc; Path=/; Max-Age=3600"),
                Cookie.parse(cloud, "XSRF-TOKEN=xyz; Path=/")));
        jar.saveFromResponse(radio, Arrays.asList(Cookie.parse(radio, "session=r1; Path=/; Max-Age=3600")));
        // Same name, host and path as the first sid, so "def" replaces "abc" rather than being
        // added beside it.
        jar.saveFromResponse(cloud, Arrays.asList(Cookie.parse(cloud, "sid=def; Path=/; Max-Age=3600")));

        assertEquals("XSRF-TOKEN=xyz sid=def", names(jar.loadForRequest(HttpUrl.get("https://cloud.example.test/api/v1/devices"))));
        assertEquals("session=r1", names(jar.loadForRequest(HttpUrl.get("http://radio.example.test/status"))));
        // A host with no saved cookies gets an empty list.
        assertTrue(jar.loadForRequest(HttpUrl.get("https://other.example.test/")).isEmpty());

        // A new jar (the app restarted) has the persistent cookies, not the session one.
        ClearableCookieJar restarted = newJar(context);
        // XSRF-TOKEN has no Max-Age, so it is a session cookie and is not kept; session=r1 belongs
        // to the other host, so only sid=def is returned.
        assertEquals("sid=def", names(restarted.loadForRequest(cloud)));

        restarted.clear();
        // clear() also empties the persistor, so yet another new jar finds nothing for the cloud
        // URL.
        assertTrue(newJar(context).loadForRequest(cloud).isEmpty());
    }
}
