/*
 * Compile-time constants shared across the app: server base URLs for several environments,
 * content-provider and database identifiers, file and folder names, minimum server versions,
 * device defaults, step sizes and timing values. Every member is public static final, so callers
 * read the values directly and never need an instance. The private constructor throws, so the
 * class is never instantiated. APP_FOLDER_PATH and SOFTWARE_MANIFEST_PATH are the exceptions to
 * plain literals, because they are computed once when the class is first loaded.
 */
package com.dallator.cnArcher;

import android.os.Environment;

import java.io.File;

public final class AppConfig {
    public static final String CLOUD_SERVER_URL = "https://cloud.vendor.example/";
    /**
     * Bare host name with no scheme and no trailing slash, unlike CLOUD_SERVER_URL, which is a
     * full base URL ending in a slash.
     */
    public static final String CLOUD_URL = "cloud.vendor.example";
    public static final String CLOUD_SUPPORT_SERVER_URL = "https://support.vendor.example/";
    public static final String ON_PREMISES_CAMBIUM_ID = "cnmaestro_on_premises";


    public static final String TESTING_CAMBIUM_ID = "";
    public static final String TESTING_USER_ID = "";
    public static final String TESTING_ON_PREMISES_USER_ID = "";
    public static final String TESTING_ONBOARDING_KEY = "";
    public static final String TESTING_DHCP_IP = "";
    public static final String TESTING_DHCP_GATEWAY = "";
    public static final String TESTING_DHCP_DNS = "";
    public static final String TESTING_DHCP_SUBNET = "";

    /**
     * Each environment has a server URL paired with a support URL, and the production pair holds
     * the same strings as CLOUD_SERVER_URL and CLOUD_SUPPORT_SERVER_URL.
     */
    public static final String PRODUCTION_SERVER_URL = "https://cloud.vendor.example/";
    public static final String PRODUCTION_SUPPORT_SERVER_URL = "https://support.vendor.example/";
    public static final String QA_CLOUD_SERVER_URL = "https://qa.cloud.vendor.example/";
    public static final String QA_CLOUD_SUPPORT_SERVER_URL = "https://qa-support.cloud.vendor.example/";
    public static final String DEV_CLOUD_SERVER_URL = "https://dev.cloud.vendor.example/";
    public static final String DEV_CLOUD_SUPPORT_SERVER_URL = "http://203.0.113.10/";
    public static final String TEST_CLOUD_SERVER_URL = "https://test.cloud.vendor.example/";
    public static final String TEST_CLOUD_SUPPORT_SERVER_URL = "http://203.0.113.10/";


    public static final String TESTING_ON_PREMISES_URL = "";

    //This is used as test url for internet connectivity test
    public static final String INTERNET_TEST_URL = "cloud.vendor.example";
    /**
     * The authority is written as a fully qualified class-name string, and DB_PROVIDER_TYPE is the
     * matching Android cursor item MIME type.
     */
    public static final String DB_PROVIDER_AUTHORITY =
            "com.dallator.cnArcher.database.InstallerAppContentProvider";
    public static final String DB_PROVIDER_TYPE = "vnd.android.cursor.item/vnd.cnArcher";
    public static final String DATABASE_NAME = "InstallerAppDB";
    // DATABASE_VERSION should be updated also after adding a table or column or data.
    public static final int DATABASE_VERSION = 26;

    /**
     * Holds the same text as BuildConfig.VERSION_NAME, but the two are separate literals and are
     * not linked, so changing one leaves the other stale.
     */
    public static final String APP_VERSION = "cnArcher 1.6.16";
    public static final int APP_LOG_FILE_SIZE_MB = 15;

    public static final String BUG_REPORT_SUBJECT = "cnArcher bug report";
    public static final String BUG_REPORT_EMAIL = "cnArcher@vendor.example";
    public static final String INSTALLATION_SUMMARY_SUBJECT = "Installation Summary";

    /**
     * The version thresholds are plain strings with a suffix after the hyphen, for example
     * "2.2.0-r5", so they cannot be compared as numbers directly.
     */
    public static final String INSTALL_SUMMARY_SYNC_CLOUD_VERSION = "2.4.1-a27";
    public static final String CONFIG_UPDATE_MIN_CLOUD_VERSION = "2.2.0-r5";

    public static final String SUBSCRIBTION_SUPPORTED_CLOUD_VERSION = "3.0.0-a42";

    public static final String CONFIG_UPDATE_MIN_ONPREMISES_VERSION = "2.2.0-r42";
    // This will used to validate user onboarding key from cnMaestro.
    public static final String VALIDATE_ONBOARDING_KEY_CLOUD_VERSION = "2.2.0-r5";
    // This will used to validate user onboarding key from cnMaestro in case of onpremises profile.
    public static final String VALIDATE_ONBOARDING_KEY_ONPREMISES_VERSION = "2.2.0-r60";

    public static final String COMMUNITY_FORUM_URL =
            "http://community.vendor.example/t5/cnArcher-Beta/bd-p/cnArcher_Beta";
    public static final String PRIVACY_POLICY_URL = "https://www.vendor.example/privacy-policy";

    public static final String APP_LOG_FILE = "cnArcher_logs.txt";
    public static final String READ_ERROR = "read-error";
    public static final String APP_SD_CARD_FOLDER = "cnArcher";
    public static final String APP_SD_CARD_IMAGE_FOLDER = "Installation_Images";
    public static final String IMAGE_EXTENSION = ".png";
    /**
     * Passed as the argument to LogManager.getInstance by CambiumApplication, both at startup and
     * on lazy creation.
     */
    public static final int LOGGER_TYPES = 30;

    // API timeout
    public static final int NETWORK_TIMEOUT = 2 * 1000;
    /**
     * Evaluates to 2000, the same value as NETWORK_TIMEOUT.
     */
    public static final int NEXT_SCREEN_AUTOMATED_TIME = 2 * 1000;

    public static final String CONFIG_FILE_NAME = "config.cnarcher";
    public static final String MANIFEST_FILE_NAME = "manifest.json";
    public static final String EPMP_CONFIG_FILE_NAME = "epmp.json";
    public static final String PMP_CONFIG_FILE_NAME = "pmp.cfg";
    public static final String PMP_WO_CONFIG_FILE_NAME = "pmp_wo.cfg";
    public static final String EPMP_WO_CONFIG_FILE_NAME = "epmp_wo.cfg";
    public static final String IMPORT_CONFIG_FILE = "imported_config.json";

    /**
     * Evaluated once at class initialization by joining the external storage root, the platform
     * separator and APP_SD_CARD_FOLDER.
     */
    public static final String APP_FOLDER_PATH =
            Environment.getExternalStorageDirectory() + File.separator + APP_SD_CARD_FOLDER;
    public static final String SOFTWARE_MANIFEST_FILE_NAME = "device-software.manifest";
    /**
     * Reads APP_FOLDER_PATH during class initialization, so it has to stay declared below that
     * field.
     */
    public static final String SOFTWARE_MANIFEST_PATH =
            APP_FOLDER_PATH + File.separator + SOFTWARE_MANIFEST_FILE_NAME;
    public static final float WORK_ORDER_SELECT_DISTANCE = 50.0f;

    public static final String INSTALL_SUMMARY_HTML_FILE = "InstallSummaryHtml.html";
    public static final String INSTALL_SUMMARY_JSON_FILE = "InstallSummaryJson.txt";

    public static final String MANIFEST_URL =
            "https://device-image.cloud.vendor.example/cnArcher/device-software.manifest";

    public static final String MIN_SW_VERSION_EPMP = "3.5.2";
    public static final int MSN_LENGTH = 12;
    public static final String DEFAULT_SECURITY_KEY_EPMP = "cambium";
    public static final String DEFAULT_SECURITY_KEY = "password";
    public static final String DEFAULT_PMP_USERNAME = "admin";
    public static final String DEFAULT_PMP_PASSWORD = "admin";
    public static final String DEFAULT_PMP_SM_LAN_IP = "169.254.1.1";
    public static final String DEFAULT_COMMUNITY_STRING_EPMP = "private";
    public static final String DEFAULT_COMMUNITY_STRING = "Canopy";
    public static final String DEFAULT_PORT_NUMBER = "80";
    public static final String MIN_AES_VERSION = "15.2";
    public static final String MIN_SW_VERSION = "15.2";
    /**
     * The step sizes differ in type: two are floats and STEP_SIZE_EPMP is an int. The cast of 2.5
     * to float is exact.
     */
    public static final float STEP_SIZE_900 = 1;
    public static final float STEP_SIZE_PMP = (float) 2.5;
    public static final int STEP_SIZE_EPMP = 5;
    //template search query
    public static final String TEMPLATE_SEARCH_QUERY = "{\"template\":{\"AND\":[{\"mode\":\"sm\"},{\"type\":\"%1$s\"},{\"OR\":[{\"default\":false},{\"default\":null}]}]}}";

    // This will represent Wait times taken across application.
    public static final int WAIT_TIME = 2 * 60 * 1000;


    /**
     * Throwing here also blocks creation through reflection, not just through ordinary calls.
     */
    private AppConfig() {
        throw new IllegalStateException("Utility Class");
    }
}
