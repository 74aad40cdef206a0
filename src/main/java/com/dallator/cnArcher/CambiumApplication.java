/*
 * Application subclass that, at process start, stores itself, its application context and a shared
 * LogManager in static fields. Any code can then reach these through the static getters.
 * getAppLogger also creates the LogManager lazily if configApplication has not run yet.
 */
package com.dallator.cnArcher;

import android.content.Context;
import android.os.StrictMode;

import androidx.multidex.MultiDexApplication;

import com.dallator.cnArcher.base.logger.LogManager;
import com.google.firebase.analytics.FirebaseAnalytics;

public class CambiumApplication extends MultiDexApplication {

    private static CambiumApplication instance;
    private static Context context;
    private static volatile LogManager appLogger;

    @Override
    public void onCreate() {
        super.onCreate();
        configApplication();
    }

    /**
     * Function is used to Configuration of Basic application variables.
     */
    public void configApplication() {
        instance = this;
        CambiumApplication.context = getApplicationContext();
        CambiumApplication.appLogger = LogManager.getInstance(AppConfig.LOGGER_TYPES);
        // The builder sets no detections or penalties, so installing it replaces the VM policy
        // with an empty one.
        StrictMode.VmPolicy.Builder vmBuilder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(vmBuilder.build());

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
    }

    public static Context getAppContext() {
        // Returns null until configApplication has run.
        return CambiumApplication.context;
    }

    /**
     * Returns the shared LogManager, creating it if it does not exist yet.
     *
     * @return instance of LogManger.
     */
    public static LogManager getAppLogger() {
        if (appLogger == null) {
            appLogger = LogManager.getInstance(AppConfig.LOGGER_TYPES);
        }
        return CambiumApplication.appLogger;
    }

    public static CambiumApplication getInstance() {
        return instance;
    }
}
