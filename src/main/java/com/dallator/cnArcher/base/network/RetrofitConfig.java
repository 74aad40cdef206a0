/*
 * Builds one OkHttp client that trusts the platform's certificate authorities, times out after 10
 * seconds and does not follow redirects, then wraps it in Retrofit instances for the given
 * endpoints. The session rests on two values, sid and XSRF-TOKEN, kept in PrefManager: an
 * application interceptor copies them into each request's headers and refreshes them from
 * Set-Cookie headers in responses. The three-argument constructor adds a persistent cookie jar
 * that mirrors the same two cookies into those preferences. Constructors assign the client before
 * calling getRetrofit, and any failure is only logged.
 */
package com.dallator.cnArcher.base.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.features.cnPilot.Site;
import com.dallator.cnArcher.features.cnPilot.SiteDeserializer;
import com.dallator.cnArcher.utils.CNMaestroUtils;
import com.dallator.cnArcher.utils.InstallerLog;
import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RetrofitConfig {

    private static final String HEADER_COOKIE_TOKEN = "Cookie";

    private static final String HEADER_XSRF_TOKEN = "X-XSRF-TOKEN";

    /**
     * Cookie names matched case-sensitively, both when parsing Set-Cookie headers in the
     * interceptor and when scanning the jar's cookies.
     */
    private static final String SID = "sid";

    private static final String XSRF_TOKEN = "XSRF-TOKEN";

    /**
     * Never built here; it stays null until setServiceRetrofit stores a value.
     */
    private Retrofit serviceRetrofit;

    private static final String TAG = RetrofitConfig.class.getSimpleName();

    private String headerXSRFTokenName = HEADER_XSRF_TOKEN;

    private Retrofit retrofitSupportCenter;

    private Retrofit retrofitCNMaestro;

    private OkHttpClient client;

    private Context androidContext;

    private final HashMap<HttpUrl, List<Cookie>> cookieStore = new HashMap<>();

    static final String ON_PREMISES_PATH = "0/cn-srv/";

    /**
     * Runs once per call, before OkHttp adds cookies from the jar. It puts the stored XSRF value
     * in the XSRF header and both stored values in the Cookie header: sid "abc" and XSRF "xyz"
     * give "sid=abc; XSRF-TOKEN=xyz". If the jar then yields any cookies, OkHttp replaces this
     * Cookie header with them, which is why loadForRequest below may return an empty list.
     */
    HeaderServerInterceptor headerServerInterceptor = new HeaderServerInterceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request original = chain.request();
            String headerValue = PrefManager.getInstance().getString(PrefManager.HEADER_XSRF_VALUE, "");
            String cookie = PrefManager.getInstance().getString(PrefManager.HEADER_SID_VALUE, "");
            Request.Builder builder = original.newBuilder()
                    .header(headerXSRFTokenName, headerValue)
                    .header(HEADER_COOKIE_TOKEN, "sid" + "=" + cookie + "; " + XSRF_TOKEN + "=" + headerValue)
                    .method(original.method(), original.body());
            Response response = chain.proceed(builder.build());
            if (response != null) {
                // toMultimap lowercases header names, so this key matches however the server
                // capitalises Set-Cookie; each Set-Cookie header is its own list entry.
                List<String> headerList = response.headers().toMultimap().get("set-cookie");
                if (headerList != null) {
                    for (String header : headerList) {
                        // The value lies between the first '=' and the first ';': "sid=abc;
                        // Path=/" yields "abc". A header without ';' is skipped, leaving the
                        // stored value unchanged.
                        int equalityLocation = header.indexOf("=");
                        int semicolon = header.indexOf(";");
                        if (equalityLocation != -1 && semicolon != -1) {
                            String value = header.substring(equalityLocation + 1, semicolon);
                            // When a cookie jar is set, this runs after the jar's saveFromResponse
                            // on the way back, so these values are stored last; put routes the
                            // String to putString, which commits at once.
                            if (header.startsWith(XSRF_TOKEN)) {
                                PrefManager.getInstance().put(PrefManager.HEADER_XSRF_VALUE, value);
                            } else if (header.startsWith(SID + "=")) {
                                PrefManager.getInstance().put(PrefManager.HEADER_SID_VALUE, value);
                            }
                        }
                    }
                }
            }
            return response;
        }
    };

    /**
     * Lets the cookie jar be handed to the interceptor; only the three-argument constructor calls
     * setCookieJar.
     */
    public abstract static class HeaderServerInterceptor implements Interceptor {
        protected ClearableCookieJar cookieJar;
        public void setCookieJar(ClearableCookieJar cookieJar) {
            this.cookieJar = cookieJar;
        }
    }

    /**
     * Network interceptor that forwards each request unchanged.
     */
    private Interceptor serverInterceptor = chain -> chain.proceed(chain.request());

    /**
     * No cookie jar here, so only the interceptor and preferences carry the session; only
     * retrofitCNMaestro is built and retrofitSupportCenter stays null.
     */
    public RetrofitConfig(String dallaTorEndPoint) {
        try {
            androidContext = androidContext;
            final X509TrustManager trustManager = platformTrustManager();

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { trustManager }, new java.security.SecureRandom());
            // On API 19 and lower the project's TLSSocketFactory replaces the context's factory;
            // the platform trust manager is passed to the builder either way.
            final SSLSocketFactory sslSocketFactory = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
                    ? new TLSSocketFactory()
                    : sslContext.getSocketFactory();
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(CambiumApplication.getAppLogger());
            HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BASIC;
            loggingInterceptor.setLevel(level);

            // With redirects off, 3xx responses reach the caller unchanged. Network interceptors
            // run in the order added, so the pass-through runs before logging.
            client = new OkHttpClient.Builder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .sslSocketFactory(sslSocketFactory, trustManager)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .addNetworkInterceptor(serverInterceptor)
                    .addInterceptor(headerServerInterceptor)
                    .addNetworkInterceptor(loggingInterceptor)
                    .build();
            // Must follow the client assignment: Retrofit.Builder rejects a null client, and
            // getRetrofit would then return null.
            retrofitCNMaestro = getRetrofit(dallaTorEndPoint);
            InstallerLog.d(TAG, "RetrofitConfig created successfully");
            InstallerLog.d(TAG, "dallaTorEndPoint :: " + dallaTorEndPoint);
        } catch (Exception e) {
            InstallerLog.e(TAG, e);
        }
    }

    public RetrofitConfig(Context context, String dallaTorEndPoint, String supportCenterEndPoint) {
        try {
            androidContext = context;
            final X509TrustManager trustManager = platformTrustManager();

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[] { trustManager }, new java.security.SecureRandom());
            final SSLSocketFactory sslSocketFactory = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
                    ? new TLSSocketFactory()
                    : sslContext.getSocketFactory();

            // An in-memory SetCookieCache backed by SharedPreferences, so cookies survive
            // restarts; loading and saving are overridden to stay in step with the interceptor's
            // stored values.
            ClearableCookieJar cookieJar =
                    new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context) ) {
                        @Override
                        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
                            List<Cookie> cookies = super.loadForRequest(url);
                            Log.d(TAG, "loadForRequest : " + cookies.size());
                            PrefManager prefManager = PrefManager.getInstance();
                            boolean sidFound = false;
                            boolean xsrFound = false;
                            for(Cookie cookie : cookies){
                                if(cookie.name().equals(SID)) {
                                    sidFound = true;
                                } else if (cookie.name().equals(XSRF_TOKEN)) {
                                    xsrFound = true;
                                }
                            }
                            String baseUrl = CNMaestroUtils.getFinalUrl();
                            // If the jar holds a single cookie that is not sid while a sid value
                            // is stored and a final URL is set, an empty list keeps the
                            // interceptor's Cookie header, which carries both stored values.
                            // Example: the jar holds only XSRF-TOKEN and preferences hold sid
                            // "abc", so nothing is returned. The next check does the same for a
                            // missing XSRF-TOKEN; with zero or several cookies the list is
                            // returned as loaded.
                            if (cookies.size() == 1 && !sidFound && !TextUtils.isEmpty(prefManager.getString(PrefManager.HEADER_SID_VALUE)) && !TextUtils.isEmpty(baseUrl)) {
                                Log.d(TAG, "Returning empty cookie jar");
                                return new ArrayList<>();
                            }
                            if (cookies.size() == 1 && !xsrFound && !TextUtils.isEmpty(prefManager.getString(PrefManager.HEADER_XSRF_VALUE)) && !TextUtils.isEmpty(baseUrl)) {
                                Log.d(TAG, "Returning empty cookie jar");
                                return new ArrayList<>();
                            }
                            Log.d(TAG, "cookies :" + cookies.size());
                            return cookies;
                        }
                        @Override
                        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                            // The superclass stores the cookies first; sid and XSRF-TOKEN values
                            // are then copied to the preferences the interceptor reads on the next
                            // request.
                            super.saveFromResponse(url, cookies);
                            Log.d(TAG, "saveFromResponse : " + cookies.size());
                            PrefManager prefManager = PrefManager.getInstance();
                            for(Cookie cookie : cookies){
                                if(cookie.name().equals(SID)) {
                                    prefManager.putString(PrefManager.HEADER_SID_VALUE, cookie.value());
                                } else if (cookie.name().equals(XSRF_TOKEN)) {
                                    prefManager.putString(PrefManager.HEADER_XSRF_VALUE, cookie.value());
                                }
                            }
                        }
                    };

            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(CambiumApplication.getAppLogger());
            HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BASIC;
            loggingInterceptor.setLevel(level);
            headerServerInterceptor.setCookieJar(cookieJar);
            client = new OkHttpClient.Builder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .sslSocketFactory(sslSocketFactory, trustManager)
                    .cookieJar(cookieJar)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .addNetworkInterceptor(serverInterceptor)
                    .addInterceptor(headerServerInterceptor)
                    .addNetworkInterceptor(loggingInterceptor)
                    .build();

            // Both share one client, so cookies, stored tokens and timeouts are common to both
            // endpoints.
            retrofitSupportCenter = getRetrofit(supportCenterEndPoint);
            retrofitCNMaestro = getRetrofit(dallaTorEndPoint);
            InstallerLog.d(TAG, "RetrofitConfig created successfully");
            InstallerLog.d(TAG, "dallaTorEndPoint :: " + dallaTorEndPoint);
            InstallerLog.d(TAG, "supportCenterEndPoint:: " + supportCenterEndPoint);
        } catch (Exception e) {
            InstallerLog.e(TAG, e);
        }
    }

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * The default algorithm with a null KeyStore uses the system's trusted CAs; the first
     * X509TrustManager found is returned, and finding none throws, which the constructors catch.
     */
    private static X509TrustManager platformTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        throw new IllegalStateException("No X509TrustManager available");
    }

    /**
     * Scalars comes first and Retrofit uses the first converter that accepts a type, so String and
     * primitive bodies are plain text and the rest go to Gson, with Site read by SiteDeserializer.
     * A base URL not ending in '/' is rejected by Retrofit; the error is logged and null returned.
     */
    public Retrofit getRetrofit(String endPoint){
        try {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(Site.class, new SiteDeserializer())
                    .create();
            return new Retrofit.Builder()
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(client)
                    .baseUrl(endPoint)
                    .build();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Null with the one-argument constructor or after a failed build.
     */
    public Retrofit getRetrofitSupportCenter() {
        return retrofitSupportCenter;
    }

    public Retrofit getRetrofitCNMaestro() {
        return retrofitCNMaestro;
    }

    public Retrofit getServiceRetrofit() {
        return serviceRetrofit;
    }

    public void setServiceRetrofit(Retrofit serviceRetrofit) {
        this.serviceRetrofit = serviceRetrofit;
    }
}
