/*
 * Reads and writes the cnMaestro server settings and last-login state kept in PrefManager, and
 * builds the RetrofitConfig used to reach that server. The stored server type ("1" cloud, "2"
 * on-premises, "3" when unset) drives most methods: it picks which preference keys supply the URL,
 * user name, Cambium ID and onboarding key, and any other type yields empty strings. saveLastLogin
 * records a successful login, clearLastLogin wipes the URL, session headers, sync timestamps and
 * config files, and hasLastLogin and the isLastLogin* checks compare that record with the current
 * settings. The RetrofitConfig is cached in a static field, and the overload taking a URL replaces
 * the cached one.
 */
package com.dallator.cnArcher.utils;

import android.text.TextUtils;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.base.network.RetrofitConfig;
import com.dallator.cnArcher.base.pref.PrefManager;

/**
 * <p>
 * Purpose : Utility class with methods for cnMaestro server settings and login state
 * </p>
 */

public class CNMaestroUtils {

    /**
     * Cached config shared by both getRetrofitConfig overloads; the no-argument overload builds it
     * once, the URL overload overwrites it on every call.
     */
    private static RetrofitConfig retrofitConfig;

    /**
     * Builds the config from the currently selected server URL only the first time; later calls
     * reuse it even if the server settings have changed since.
     */
    public static RetrofitConfig getRetrofitConfig() {
        if (retrofitConfig == null) {
            retrofitConfig = initialiseRetrofit(getCnMaestroServerURL());
        }
        // A config without a service Retrofit gets one built from the last selected URL stored at
        // login, so the service client follows the saved login rather than the settings.
        if (retrofitConfig.getServiceRetrofit() == null) {
            String cloudLastSelectedUrl = PrefManager.getInstance().getString("cloudLastSelectedUrl");
            retrofitConfig.setServiceRetrofit(retrofitConfig.getRetrofit(cloudLastSelectedUrl));
        }
        return retrofitConfig;
    }

    /**
     * Always rebuilds from the given URL, discarding the cached config, then applies the same
     * service-Retrofit fallback as the no-argument overload.
     */
    public static RetrofitConfig getRetrofitConfig(String serverUrl) {
        retrofitConfig = initialiseRetrofit(serverUrl);
        if (retrofitConfig.getServiceRetrofit() == null) {
            String cloudLastSelectedUrl = PrefManager.getInstance().getString("cloudLastSelectedUrl");
            retrofitConfig.setServiceRetrofit(retrofitConfig.getRetrofit(cloudLastSelectedUrl));
        }
        return retrofitConfig;
    }

    /**
     * Normalises the base URL and picks a matching support URL before building the RetrofitConfig.
     */
    private static RetrofitConfig initialiseRetrofit(String baseUrl) {
        // Default support URL, used for the test and dev cloud environments
        String supportUrl = "http://203.0.113.10/";
        // Only cloud type "1" is normalised; for on-premises or unset types the given URL becomes
        // both base and support URL unchanged.
        if ("1".equals(getServerType())) {
            // Matching uses contains, so any URL that includes one of the known cloud hosts is
            // trimmed back to that host's root; a URL matching none falls through to the
            // production cloud host and its support site.
            if (baseUrl.contains("https://qa.cloud.example/")) {
                baseUrl = "https://qa.cloud.example/";
                supportUrl = "https://qa-support.cloud.example/";
            } else if (baseUrl.contains("https://test.cloud.example/")) {
                baseUrl = "https://test.cloud.example/";
            } else if (baseUrl.contains("https://dev.cloud.example/")) {
                baseUrl = "https://dev.cloud.example/";
            } else {
                baseUrl = "https://cloud.example/";
                supportUrl = "https://support.example/";
            }
        } else {
            // With type "3" getCnMaestroServerURL returns an empty string, so both URLs passed to
            // RetrofitConfig are empty in that case.
            supportUrl = baseUrl;
        }
        return new RetrofitConfig(CambiumApplication.getAppContext(),
                baseUrl, supportUrl);
    }

    /**
     * Returns "3" when no server type has been saved, which no switch in this class matches.
     */
    public static String getServerType() {
        return PrefManager.getInstance().getString("keyServerType", "3");
    }

    public static String getFinalUrl() {
        return PrefManager.getInstance().getString("cloudLastSelectedUrl");
    }

    public static boolean hasFinalUrl() {
        return !TextUtils.isEmpty(getFinalUrl());
    }

    /**
     * Cloud type uses the fixed production URL unless engineering mode is on, in which case a
     * stored CloudServerURL overrides it (falling back to the production URL); on-premises reads
     * onPremisesURL; any other type returns an empty string.
     */
    public static String getCnMaestroServerURL() {

        PrefManager prefManager = PrefManager.getInstance();
        boolean isEngMode = prefManager.getBoolean("IsEngineeringMode");

        String serverURL = "";
        switch (CNMaestroUtils.getServerType()) {
            case "1":
                if (isEngMode) {
                    serverURL = prefManager.getString("CloudServerURL", "https://cloud.example/");
                    break;
                }
                serverURL = "https://cloud.example/";
                break;

            case "2":
                serverURL = prefManager.getString("onPremisesURL");
                break;
        }
        return serverURL;
    }

    /**
     * Cloud and on-premises logins keep separate user IDs; an unmatched type gives an empty
     * string.
     */
    public static String getUsername() {
        String strUserLogin = "";
        PrefManager prefManager = PrefManager.getInstance();
        switch (CNMaestroUtils.getServerType()) {
            case "1":
                strUserLogin = prefManager.getString("UserID");
                break;

            case "2":
                strUserLogin = prefManager.getString("onPremisesUserID");
                break;
        }
        return strUserLogin;
    }

    /**
     * On-premises has no Cambium ID setting, so it always reports the fixed value
     * "cnmaestro_on_premises", which saveLastLogin must have stored for the on-premises
     * comparisons below to match.
     */
    public static String getCambiumId() {
        String strCambiumId = "";
        switch (CNMaestroUtils.getServerType()) {
            case "1":
                strCambiumId = PrefManager.getInstance().getString("cambiumID");
                break;

            case "2":
                strCambiumId = "cnmaestro_on_premises";
                break;
        }
        return strCambiumId;
    }

    /**
     * Picks the onboarding key for the current server type; the two methods after it read each key
     * regardless of type.
     */
    public static String getOnBoardingKey() {
        String strOnboardingKey = "";
        switch (CNMaestroUtils.getServerType()) {
            case "1":
                strOnboardingKey = PrefManager.getInstance().getString("cnMaestroOnboardingKey");
                break;

            case "2":
                strOnboardingKey = PrefManager.getInstance().getString("onPremisesOnboardingKey");
                break;
        }
        return strOnboardingKey;
    }

    public static String getOnBoardingKeyCloud() {
        return PrefManager.getInstance().getString("cnMaestroOnboardingKey");
    }

    public static String getOnBoardingKeyOnPremises() {
        return PrefManager.getInstance().getString("onPremisesOnboardingKey");
    }

    /**
     * The stored value defaults to null and TextUtils.equals treats two nulls as equal, so with
     * nothing saved a null env counts as the same environment.
     */
    public static boolean isLastEnvSame(String env) {
        return TextUtils.equals(PrefManager.getInstance().getString("lastLoggedEnv", null), env);
    }

    /**
     * Records the login fields that hasLastLogin and the isLastLogin* checks read back later, plus
     * the auto-login flag.
     */
    public static void saveLastLogin(String env, String cloudLastSelectedUrl, String userName, String cambiumId, boolean isTC) {
        PrefManager prefManager = PrefManager.getInstance();
        prefManager.putString("lastLoggedEnv", env);
        prefManager.putString("cloudLastSelectedUrl", cloudLastSelectedUrl);
        prefManager.putString("LastLoggedInUserName", userName);
        prefManager.putString("LastLoggedInCambiumID", cambiumId);
        prefManager.putBoolean("AutoLoginCloud", isTC);
    }

    /**
     * Leaves the last environment, user name and Cambium ID in place but empties the URL and
     * session headers, so hasLastLogin returns false afterwards while isLastLoginSame can still
     * match.
     */
    public static void clearLastLogin() {
        PrefManager prefManager = PrefManager.getInstance();
        prefManager.putString("cloudLastSelectedUrl", "");
        prefManager.putString("headerXsrfValue", "");
        prefManager.putString("headerSidValue", "");
        prefManager.putString("on_premises_server_version", "");
        prefManager.putString("cloud_server_version", "");
        prefManager.putLong("syncTimestamp", 0L);
        prefManager.putLong("SyncTimestampOP", 0L);
        Utility.deleteConfigFiles();
    }

    /**
     * True only when all six values are non-empty, meaning a completed login with a session (XSRF
     * and SID headers) still stored.
     */
    public static boolean hasLastLogin() {
        PrefManager prefManager = PrefManager.getInstance();
        String lastLoggedEnv = prefManager.getString("lastLoggedEnv");
        String cloudLastSelectedUrl = prefManager.getString("cloudLastSelectedUrl");
        String lastLoggedInUserName = prefManager.getString("LastLoggedInUserName");
        String lastLoggedInCambiumID = prefManager.getString("LastLoggedInCambiumID");
        String prefSessionXsrf = prefManager.getString("headerXsrfValue");
        String prefSessionSid = prefManager.getString("headerSidValue");

        return !(TextUtils.isEmpty(lastLoggedEnv) ||
                TextUtils.isEmpty(cloudLastSelectedUrl) ||
                TextUtils.isEmpty(lastLoggedInUserName) ||
                TextUtils.isEmpty(lastLoggedInCambiumID) ||
                TextUtils.isEmpty(prefSessionXsrf) ||
                TextUtils.isEmpty(prefSessionSid));

    }

    /**
     * Requires the saved environment to equal the current server type and a saved URL to exist,
     * then compares the current settings' user name and Cambium ID with the saved ones; for
     * example, type "2" matches only if "cnmaestro_on_premises" was saved as the Cambium ID.
     */
    public static boolean isLastLoginSameAsSetting() {
        if (isLastEnvSame(CNMaestroUtils.getServerType()) && hasFinalUrl()) {
            PrefManager prefManager = PrefManager.getInstance();
            String lastLoggedUser = prefManager.getString("LastLoggedInUserName");
            String lastLoggedCid = prefManager.getString("LastLoggedInCambiumID");

            if (TextUtils.equals(CNMaestroUtils.getUsername(), lastLoggedUser) &&
                    TextUtils.equals(CNMaestroUtils.getCambiumId(), lastLoggedCid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same comparison as above but against caller-supplied values, and without requiring a saved
     * URL.
     */
    public static boolean isLastLoginSame(String env, String username, String cambiumId) {
        if (isLastEnvSame(env)) {
            String lastLoggedUser = PrefManager.getInstance().getString("LastLoggedInUserName");
            String lastLoggedCid = PrefManager.getInstance().getString("LastLoggedInCambiumID");
            if (TextUtils.equals(username, lastLoggedUser) && TextUtils.equals(cambiumId, lastLoggedCid)) {
                return true;
            }
        }
        return false;
    }

}
