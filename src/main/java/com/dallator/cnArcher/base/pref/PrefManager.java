/*
 * Wraps the app's default SharedPreferences in a lazily created singleton, defining the string
 * keys used across the app and typed getters and setters over them. Every write goes through its
 * own editor and commit, so it reaches disk before returning; reads take caller-supplied defaults
 * or fall back to empty string, zero or false. Doubles have no native slot and are stored as the
 * raw bits of a long. RetrofitConfig reads the two header keys here on each network call and
 * rewrites them from responses.
 */
package com.dallator.cnArcher.base.pref;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dallator.cnArcher.CambiumApplication;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class PrefManager {

    /**
     * Source-only marker for key parameters; the compiler discards it and it checks nothing, so
     * any string, including one outside the constants below, is accepted.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Pref {}

    /**
     * Preference keys; only the string values matter to storage, so changing a value orphans data
     * already saved under the old one.
     */
    public static final String ATO_ACTIVITY = "ATO_ACTIVITY";
    public static final String ATO_OID = "ATO_OID";
    public static final String ATO_TIMESTAMP = "ATO_TIMESTAMP";
    public static final String IS_LOGGER_ON = "IsLoggerOn";
    public static final String PHASE1 = "PHASE1";
    public static final String PHASE2 = "PHASE2";
    public static final String IS_DEMO_MODE = "IsDemoMode";
    public static final String SEEN_VERSION = "SeenVersion";
    public static final String IS_TNC_ACCEPTED = "IS_TNC_ACCEPTED";
    public static final String FIRST_TIME_LINK_TEST = "FIRST_TIME_LINK_TEST";

    // User Username Password
    public static final String USER_ID = "UserID";
    public static final String LAST_USERNAME = "LastLoggedInUserName";
    public static final String LAST_CAMBIUM_ID = "LastLoggedInCambiumID";
    public static final String REMEMBER_USER = "RememberUser";
    public static final String IS_ENGINEERING_MODE = "IsEngineeringMode";
    public static final String IS_APPLICATION_CONFIGURED = "IsApplicationConfigured";

    // Self Capabilities
    public static final String WIFI_CAPABILITIES = "WifiCapabilities";
    public static final String WIFI_USER_IP = "WifiUserIp";
    public static final String WIFI_SSID = "WifiSSID";
    public static final String WIFI_KEY = "WifiPassword";
    public static final String WIFI_KEY_REQUIRED = "WifiPasswordRequired";

    //cnrager Pass
    public static final String CNRANGER_PASS = "cnRangerPass";

    // IP Settings
    public static final String MGMT_VLAN = "MgmtVlan";
    public static final String NAT_ENABLED = "NatEnabled";
    public static final String USER_CONFIGURED_IP = "UserConfiguredIP";
    public static final String USER_DATA_VLAN = "UserDataVlan";
    public static final String USER_COMMUNITY_STRING = "UserCommunityString";
    public static final String DHCP_STATIC_IP = "DHCPStaticIp";
    public static final String IP_SETTING = "IPSetting";
    public static final String IS_QUICK_ALIGN_MODE = "isQuickAlignMode";
    public static final String QUICK_ALIGN_CONFIGURED_IP = "quickAlignConfiguredIp";

    public static final String WAKE_LOCK = "WAKE_LOCK";

    public static final String LINK_TEST_TYPE = "LINK_TEST_TYPE";

    public static final String COOKIE = "cookie";

    //CNMaestro Onboarding Key
    public static final String CNMAESTRO_ONBOARDING_KEY = "cnMaestroOnboardingKey";

    public static final String EXTRA_TAG_VALUE = "TAG_VALUE";

    //Headers Keys
    public static final String HEADER_XSRF_VALUE = "headerXsrfValue";
    /**
     * This and HEADER_XSRF_VALUE hold the session cookie values that RetrofitConfig copies into
     * request headers and refreshes from responses.
     */
    public static final String HEADER_SID_VALUE = "headerSidValue";
    public static final String TOKEN = "token";
    public static final String CLOUD_SERVER_URL = "CloudServerURL";
    public static final String SYNC_TIMESTAMP = "syncTimestamp";
    public static final String CAMBIUM_ID = "cambiumID";
    public static final String IS_MAP_LOADED_FOR_FIRST_TIME = "IS_MAP_LOADED_FOR_FIRST_TIME";

    public static final String DEVICE_LATITUDE = "deviceLattitude";

    public static final String DEVICE_LONGITUDE = "deviceLongitude";

    public static final String HTTP_PORT = "HTTP_PORT";

    //epmp
    public static final String REALM_EPMP = "REALM_ePMP";
    public static final String IDENTITY_EPMP = "IDENTITY_ePMP";
    public static final String PSK_KEY_TYPE_EPMP = "PSK_KEY_TYPE_ePMP";
    public static final String PSK_KEY_VALUE_EPMP = "PSK_KEY_VALUE_ePMP";
    public static final String AAA_USERNAME_EPMP = "AAA_USERNAME_ePMP";
    public static final String AAA_KEY_EPMP = "AAA_PASSWORD_ePMP";
    public static final String KEY_COUNTRY = "keyCountry";
    public static final String KEY_SERVER_TYPE = "keyServerType";

    public static final String EPMP_HTTP_PASS = "ePMP_HTTP_PASS";

    public static final String KEY_SECURITY_TYPE_EPMP = "keySecurityTypeEPMP";
    public static final String AAA_SECURITY_TYPE_EPMP = "AAASecurityTypeEPMP";
    public static final String SCAN_LIST_DATA_EPMP = "scan_list_data_for_ePMP";
    public static final String LAST_FINAL_URL = "cloudLastSelectedUrl";
    //PMP
    public static final String REALM = "REALM";
    public static final String IDENTITY = "IDENTITY";
    public static final String PSK_KEY_TYPE = "PSK_KEY_TYPE";
    public static final String PSK_KEY_VALUE = "PSK_KEY_VALUE";
    public static final String AAA_USERNAME = "AAA_USERNAME";
    public static final String AAA_KEY = "AAA_PASSWORD";

    public static final String PSK_KEY_TYPE_256 = "PSK_KEY_TYPE_256";
    public static final String PSK_KEY_VALUE_256 = "PSK_KEY_VALUE_256";

    public static final String PMP_HTTP_USER = "PMP_HTTP_USER";
    public static final String PMP_HTTP_PASS = "PMP_HTTP_PASS";
    public static final String PMP_HTTP_SESSION = "PMP_HTTP_SESSION";

    public static final String KEY_SECURITY_TYPE = "keySecurityType";
    public static final String AAA_SECURITY_TYPE = "AAASecurityType";
    public static final String SCAN_LIST_DATA_PMP = "scan_list_data_for_PMP";

    public static final String AUTO_BINDING_WIFI_ON = "auto_binding_wifi_on";
    /**
     * Not final, unlike the keys, so they can be reassigned at runtime and are not compile-time
     * constants usable as switch case labels.
     */
    public static int VALUE_AUTO_BINDING_WIFI_OFF = 0;
    public static int VALUE_AUTO_BINDING_WIFI_ON = 1;
    public static int VALUE_AUTO_BINDING_WIFI_DISABLED_AT_RUNTIME = -1;

    public static final String SYNC_TIMESTAMP_OP = "SyncTimestampOP";

    public static final String PRO_ON_PREMISES = "PRO_ON_PREMISES";
    public static final String PRO_CLOUD = "PRO_CLOUD";

//    Version Tracking

    public static final String PREF_IS_WIFI_AUTO_BINDING_ENABLED_FIRST_TIME = "is_wifi_auto_binding_enabled_first_time";
    public static final String PREF_AUTO_DISABLE_MOBILE_DATA = "auto_disable_mobile_data";
    public static final String PREF_VERSION_PMP = "PREF_VERSION_PMP";
    public static final String PREF_VERSION_EPMP = "PREF_VERSION_ePMP";
    public static final String PREF_SW_URL = "PREF_SW_URL";

    //AutoLoginCloud
    public final static String AUTO_LOGIN_CLOUD = "AutoLoginCloud";

    public static final String REALM_ENABLED = "REALM_ENABLED";

    public static final String ON_PREMISES_USER_ID = "onPremisesUserID";

    public static final String ON_PREMISES_ONBOARDING_KEY = "onPremisesOnboardingKey";

    public static final String ON_PREMISES_URL = "onPremisesURL";

    public static final String IS_ONBOARD_MODE = "isOnboardMode";

    public static final String IS_SKIP_WI_FI_MODE_ACTIVE = "IsSkipWifiModeActive";

    public static final String IS_CLOUD_SUBSCRIBED_USER = "is_cloud_subbscribed_user";

    public static final String IS_DB_POPULATED = "IsDbPopulated";

    public static final String EPMP_INITIAL_CONFIG_NAME = "epmp_config_file_name";
    public static final String PMP_INITIAL_CONFIG_NAME = "pmp_config_file_name";

    public static final String ON_PREMISES_CONFIG_SM = "ON_PREMISES_CONFIG_SM";

    public static final String PREF_CLOUD_SERVER_VERSION = "cloud_server_version";

    public static final String PREF_ON_PREMISES_SERVER_VERSION = "on_premises_server_version";

    public static final String LAST_ACCOUNT_ID = "cloudLastSelectedAccountID";

    public static final String LAST_ENV = "lastLoggedEnv";

    /**
     * volatile so a thread that sees a non-null instance also sees its fully set fields, which the
     * double-checked getInstance relies on.
     */
    private static volatile PrefManager instance ;

    /**
     * Whatever context the application supplies at first use; every preference call goes through
     * it.
     */
    private Context mContext;

    /**
     * Double-checked locking: the unlocked check avoids synchronising once the instance exists,
     * and the second check inside the lock stops two threads that both saw null from creating two
     * instances. The context comes from CambiumApplication.getAppContext() at the first call only.
     */
    public static PrefManager getInstance() {
        if (instance == null) {
            synchronized (PrefManager.class) {
                if (instance == null) {
                    instance = new PrefManager(CambiumApplication.getAppContext());
                }
            }
        }
        return instance;
    }

    private PrefManager(Context context) {
        mContext = context;
    }

    /**
     * Looks up the default preferences file on each call rather than caching it; Android keeps one
     * instance per file, so repeated calls are cheap.
     */
    private final SharedPreferences getPref() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    private final SharedPreferences.Editor getEditor() {
        return getPref().edit();
    }

    /**
     * Dispatches on the runtime class of the boxed value: Integer, Float, String, Boolean, Long
     * and Double each go to their typed setter, with Double stored as long bits. A value of any
     * other class is not stored, and an empty or null key returns before anything is written.
     */
    public final void put(@Pref String key, Object value) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        if (value.getClass() == int.class || value.getClass() == Integer.class) {
            putInt(key,
                    (Integer) value);
            return;
        }
        if (value.getClass() == float.class || value.getClass() == Float.class) {
            putFloat(key,
                    (Float) value);
            return;
        }
        if (value.getClass() == String.class) {
            putString(key,
                    (String) value);
            return;
        }
        if (value.getClass() == boolean.class || value.getClass() == Boolean.class) {
            putBoolean(key,
                    (Boolean) value);
            return;
        }
        if (value.getClass() == long.class || value.getClass() == Long.class) {
            putLong(key,
                    (Long) value);
            return;
        }
        if (value.getClass() == double.class || value.getClass() == Double.class) {
            putDouble(key,
                    (Double) value);
            return;
        }
    }

    /**
     * commit writes synchronously and blocks the calling thread until the file is saved; its
     * boolean result is not passed back to the caller.
     */
    public final void putLong(@Pref String key, Long value) {
        getPref()
                .edit()
                .putLong(key,
                        value)
                .commit();
    }

    public final void putBoolean(@Pref String key, Boolean value) {
        getPref()
                .edit()
                .putBoolean(key,
                        value)
                .commit();
    }

    /**
     * Per SharedPreferences, a null value removes the key, so getString afterwards returns the
     * default.
     */
    public final void putString(@Pref String key, String value) {
        getPref()
                .edit()
                .putString(key,
                        value)
                .commit();
    }

    public final void putFloat(@Pref String key, Float value) {
        getPref()
                .edit()
                .putFloat(key,
                        value)
                .commit();
    }

    public final void putInt(@Pref String key, Integer value) {
        getPref()
                .edit()
                .putInt(key,
                        value)
                .commit();
    }

    /**
     * Stores the double's raw IEEE 754 bits as a long: 1.0 becomes 4607182418800017408. Reading
     * the key with getLong therefore returns those bits, not 1; only getDouble converts back.
     */
    public final void putDouble(@Pref String key, double value) {
        putLong(key,
                Double.doubleToRawLongBits(value));
    }

    /**
     * The one-argument getters fall back to "", 0, false, 0L, 0F and 0.0 when the key is absent.
     */
    public final String getString(@Pref String key) {
        return getString(key,
                "");
    }

    public final int getInt(@Pref String key) {
        return getInt(key,
                0);
    }

    public final boolean getBoolean(@Pref String key) {
        return getBoolean(key,
                false);
    }

    public final long getLong(@Pref String key) {
        return getLong(key,
                0L);
    }

    public final float getFloat(@Pref String key) {
        return getFloat(key,
                0F);
    }

    /**
     * Goes through the bit-decoding getDouble, so an absent key yields 0.0.
     */
    public final double getDouble(@Pref String key) {
        return getDouble(key,
                0.0);
    }

    /**
     * SharedPreferences throws ClassCastException when the key holds another type, for example
     * reading a putInt key with getString; every typed getter here shares that rule.
     */
    public final String getString(@Pref String key,
                                  String defaultValue) {
        return getPref().getString(key,
                defaultValue);
    }

    public final int getInt(@Pref String key,
                            int defaultValue) {
        return getPref().getInt(key,
                defaultValue);
    }

    public final boolean getBoolean(@Pref String key,
                                    boolean defaultValue) {
        return getPref().getBoolean(key,
                defaultValue);
    }

    public final long getLong(@Pref String key,
                              long defaultValue) {
        return getPref().getLong(key,
                defaultValue);
    }

    public final float getFloat(@Pref String key,
                                float defaultValue) {
        return getPref().getFloat(key,
                defaultValue);
    }

    /**
     * The default is turned into long bits so an absent key decodes back to exactly that default,
     * and a stored long is reinterpreted as double bits. Example: after putDouble(k, 2.5) this
     * returns 2.5, while after putLong(k, 1L) it returns the smallest positive subnormal double.
     */
    public final double getDouble(@Pref String key,
                                  double defaultValue) {
        return Double.longBitsToDouble(Long.valueOf(getLong(key,
                Double.doubleToLongBits(defaultValue))));
    }

    /**
     * True for a key stored with any type, even one a given typed getter would reject.
     */
    public final boolean contains(@Pref String key) {
        return getPref().contains(key);
    }

    /**
     * Commits at once; afterwards each getter returns its default for this key.
     */
    public final void remove(@Pref String key) {
        getEditor()
                .remove(key)
                .commit();
    }

    /**
     * Erases every key in the default preferences, including the session values RetrofitConfig
     * sends, so later requests carry empty sid and XSRF values until a response sets new ones.
     */
    public void clearPreferences() {
        getEditor()
                .clear()
                .commit();
    }

}
