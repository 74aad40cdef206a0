/*
 * Collects the literal strings and numbers the app shares into nested holder classes: JSON keys
 * for work orders and configs, the readable labels used when sharing results, intent action and
 * local broadcast names, and code tables for security, IP, AAA, server and onboarding settings.
 * Several settings come as a pair of tables, one holding the stored or index code and one holding
 * the display or keyword text, and the pairing rests only on matching field names. Nearly every
 * field is a compile-time constant that callers inline at build time. The two string fields in
 * DefaultAAAValues are the exception: they are read from app resources when that class is first
 * initialized.
 */
package com.dallator.cnArcher.utils;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;

/**
 * Final, and its only constructor is private and throws, so it serves purely as a namespace; the
 * nested classes declare no constructor and keep the implicit one.
 */
public final class Constants {

    public static final String COMMA = ",";

    public static final String DEFAULT_CNRANGER_PASS = "admin";
    public static final String HTTP = "http://";
    public static final String HTTPS = "https://";

    /**
     * The value ends with a space, so any concatenation or prefix match built on it includes that
     * space.
     */
    public static final String SCAN_TAG_KEYWORD = "Eval ";
    /**
     * Only an int count; no unit is attached to it here.
     */
    public static final int READ_CURRENT_BANDWIDTH_INTERVAL = 2;
    public static final String HT = "HT";
    public static final String DASH = "-";
    /**
     * Held as a String, not an int, so a flag read as text must match with equals: "1" matches,
     * while "01" or " 1" do not.
     */
    public static final String REBOOT_REQUIRED = "1";
    public static final String PROGRESS_STATUS_COMPLETED = "Completed";
    public static final String AGENT_TIMEOUT = "Agent Timeout";

    private Constants() {
        throw new IllegalStateException("Utility Class");
    }

    /**
     * Limits
     */
    public static final class LIMITS {
        public static final int LIMIT_3GHZ = 100;
    }

    /**
     * The value stored under TYPE separates the two JSON document kinds, TYPE_WORK_ORDER for work
     * orders and TYPE_CONFIG for configs.
     */
    public static final class JSON_TYPE {
        public static final String TYPE = "type";
        public static final String TYPE_WORK_ORDER = "cnArcherWO";
        public static final String TYPE_CONFIG = "cnArcherConf";
    }

    public static final class Loaders {
        public static final int LOADER_WORK_ORDER = 1;
    }

    public static final class JSON_KEYS {

        // General
        public static final String ID = "id";
        public static final String PRODUCT = "product";
        public static final String NAME = "name";
        public static final String HOST_NAME = "host_name";
        public static final String PHONE = "phone";
        public static final String SOFTWARE_VERSION = "software_version";
        public static final String FIRMWARE = "firmware";
        /**
         * CFG_FILE_STRING and CFG_FILE_VERSION lack the public modifier, so unlike the other keys
         * only classes in the utils package can reference them.
         */
        static final String CFG_FILE_STRING = "cfgFileString";
        static final String CFG_FILE_VERSION = "cfgFileVersion";
        public static final String MODE = "mode";
        public static final String TEMPLATE = "template";
        public static final String EPMP_AP_SSID = "epmp_ap_ssid";
        public static final String ESN = "esn";
        public static final String MSN = "msn";
        public static final String SSR = "ssr";
        public static final String EXTERNAL_ANTENNA = "external_antenna";
        public static final String INSTALL_DURATION = "install_duration";
        public static final String AP_MAC = "ap_mac";
        public static final String AP_FREQUENCY = "ap_frequency";
        public static final String AP_BANDWIDTH = "ap_bandwidth";
        public static final String RECEIVED_POWER = "received_power";
        public static final String START_TIMESTAMP = "start_timestamp";
        public static final String END_TIMESTAMP = "end_timestamp";
        public static final String SM_NAME = "sm_name";
        public static final String LAT = "lat";
        public static final String LNG = "lng";
        public static final String COMMENTS = "comments";
        public static final String ADDRESS = "address";

        // Default
        public static final String STAGING_CONFIG = "staging_config";
        public static final String KEY = "key";
        public static final String KEY_TYPE_128 = "keytype128";
        public static final String KEY256 = "key256";
        public static final String KEY_TYPE_256 = "keytype256";
        /**
         * The field name and its JSON key differ. Code that uses COLOR_CODE reads or writes the
         * "set_preferred_ap" entry, so searching JSON for a color key will not find it.
         */
        public static final String COLOR_CODE = "set_preferred_ap";
        public static final String SECURITY = "security";
        public static final String AAA = "aaa";

        // AAA
        public static final String AAA_TYPE = "aaa_user_type";
        public static final String AAA_USER = "aaa_user";
        public static final String AAA_PASS = "aaa_pass";
        public static final String CHAPPAP = "chappap";
        public static final String IDENTITY = "aaa_identity";
        public static final String REALM = "aaa_realm";
        public static final String PHASE1 = "aaa_phase1";
        public static final String PHASE2 = "aaa_phase2";

        // Optional
        public static final String IP_SETTING = "ip_setting";
        public static final String IP_ADDRESS = "ip_address";
        public static final String GATEWAY = "gateway";
        public static final String SUBNET = "subnet";
        public static final String PPPOE_USER = "pppoe_user";
        public static final String PPPOE_PASS = "pppoe_pass";
        public static final String DNS = "dns";
        public static final String NAT = "nat";
        public static final String PPPOE_SERVICE = "pppoe_service";
        public static final String PPPOE_SERVER = "pppoe_server";
        public static final String MANAGEMENT_VLAN = "mvlan_id";
        public static final String DATA_VLAN = "dvlan_id";

        public static final String PPPOE_AUTH = "pppoe_auth";

        // NMS
        public static final String CN_MAESTRO_STATUS = "cn_maestro_status";
        public static final String CN_MAESTRO_SW_UPGRADE = "cn_maestro_sw_upgrade";
        public static final String CN_MAESTRO_CONFIG_UPGRADE = "cn_maestro_config_upgrade";

        // Link Test
        public static final String LINK_TEST_MODE = "link_test_mode";
        public static final String LINK_TEST_THROUGHPUT_DOWN = "link_test_throughput_down";
        public static final String LINK_TEST_THROUGHPUT_UP = "link_test_throughput_up";
        public static final String LINK_TEST_MODULATION_DOWN ="link_test_modulation_down";
        public static final String LINK_TEST_MODULATION_UP  ="link_test_modulation_up";

        // CnArcherConf
        public static final String VAR = "var";
        public static final String VAL = "val";

    }

    public static final class Actions {

        /**
         * Only the four actions built from this prefix carry it. ACTION_ONBOARD, for example,
         * becomes "com.dallator.cnArcher.actions.ACTION_ONBOARD". The download actions
         * below are bare strings without the prefix.
         */
        private static final String ACTION_PREFIX = "com.dallator.cnArcher.actions.";

        public static final String ACTION_IMPORT_CONFIG = ACTION_PREFIX + "IMPORT_CONFIG";
        public static final String ACTION_CREATE_WORK_ORDER_FROM_FILE = ACTION_PREFIX + "CREATE_WORK_ORDER_FROM_FILE";
        public static final String ACTION_ONBOARD = ACTION_PREFIX + "ACTION_ONBOARD";
        public static final String ACTION_SCAN_QR = ACTION_PREFIX + "ACTION_SCAN_QR";

        /**
         * The remaining download actions carry no package prefix. They must be unique across all
         * intents the app handles, since a bare name like "START_DOWNLOAD" is more likely to
         * collide.
         */
        public static final String ACTION_DOWNLOAD_STATUS = "ACTION_DOWNLOAD_STATUS";
        public static final String ACTION_START_DOWNLOAD ="START_DOWNLOAD";
        public static final String ACTION_CANCEL_DOWNLOAD ="CANCEL_DOWNLOAD";
        public static final String ACTION_DOWNLOAD_ALL ="DOWNLOAD_ALL";
    }

    /**
     * Each value equals its field name, so a receiver that logs the action string shows the same
     * text as the constant.
     */
    public static final class LocalBroadcasts {

        public static final String CANCEL_SUCCESS = "CANCEL_SUCCESS";
        public static final String CANCEL_ALL = "CANCEL_ALL";
        public static final String DOWNLOAD_ERROR = "DOWNLOAD_ERROR";
        public static final String DOWNLOAD_PROGRESS = "DOWNLOAD_PROGRESS";
        public static final String DOWNLOAD_COMPLETE = "DOWNLOAD_COMPLETE";
    }

    public static final class ForTypes {

        /**
         * Each value equals its field name, as in WORK_ORDER_MODES below.
         */
        public static final String WORK_ORDER = "WORK_ORDER";
        public static final String INSTALL_SUMMARY = "INSTALL_SUMMARY";
    }

    /**
     * DEFAULT_PHASE1 and DEFAULT_PHASE2 are compile-time constants and are inlined, so reading
     * them does not initialize this class. The first read of DEFAULT_IDENTITY or DEFAULT_REALM
     * does initialize it, and that runs both resource lookups below.
     */
    public static final class DefaultAAAValues {

        /**
         * 0 and 2 equal PHASE1_INDEX.EAPTTLS and PHASE2_INDEX.MSCHAP_V2, but only as literals:
         * renumbering those index tables leaves these defaults as they are.
         */
        public static final int DEFAULT_PHASE1 = 0;
        public static final int DEFAULT_PHASE2 = 2;

        /**
         * Evaluated once at class initialization through the application context. If
         * getAppContext() returns null then, the getString call throws NullPointerException, the
         * class fails to initialize, and every later access throws NoClassDefFoundError. A locale
         * change after that point is not reflected.
         */
        public static final String DEFAULT_IDENTITY = CambiumApplication.getAppContext()
                .getString(R.string.identity_default_value);
        public static final String DEFAULT_REALM = CambiumApplication.getAppContext()
                .getString(R.string.realm_default_value);
    }

    /**
     * Readable labels for shared output, paralleling many JSON_KEYS fields with different text.
     * For example, JSON_KEYS.AP_MAC is "ap_mac" while SHARING_KEYS.AP_MAC is "AP MAC", so the two
     * sets cannot be swapped when parsing.
     */
    public static final class SHARING_KEYS {

        public static final String START_TIMESTAMP = "Start Timestamp";
        public static final String END_TIMESTAMP = "End Timestamp";
        public static final String INSTALL_DURATION = "Install duration";

        // cnMaestro
        public static final String CN_MAESTRO_STATUS = "cnMaestro Status";
        public static final String CN_MAESTRO_SW_UPGRADE = "cnMaestro Software Upgrade";
        public static final String CN_MAESTRO_CONFIG_UPGRADE = "cnMaestro Configuration Upgrade";

        // AP Hardware and link data details
        public static final String MSN = "MSN";
        public static final String ESN = "ESN";
        public static final String AP_MAC = "AP MAC";
        public static final String RECEIVED_POWER = "Received Power";
        public static final String AP_FREQUENCY = "AP Frequency";
        public static final String AP_BANDWIDTH = "AP Bandwidth";
        public static final String EXTERNAL_ANTENNA = "External Antenna";
        public static final String CN_MAESTRO_ONBOARDING_DETAILS = "cnMaestro Onboarding Details";
        public static final String SM_NAME = "SM Name";
        public static final String SOFTWARE_VERSION = "Software Version";
        public static final String BEST_RECEIVED_POWER = "Best Received Power";
        public static final String LINK_TEST_RESULT = "Link Test Result";
        public static final String LINK_TEST_THROUGHPUT_DOWN = "Link test throughput down";
        public static final String LINK_TEST_THROUGHPUT_UP = "Link test throughput up";
        public static final String LINK_TEST_MODULATION_DOWN = "Link test modulation down";
        public static final String LINK_TEST_MODULATION_UP = "Link test modulation up";
        public static final String LINK_TEST_MODE = "Link test mode";
        public static final String INSTALLER_COMMENT = "Installer Comment";
        public static final String INITIAL_CONFIG = "Initial Config";
        public static final String CONFIG_TEMPLATE = "Config Template";
        public static final String ID = "Id";
        public static final String CN_MAESTRO_USER_NAME = "cnMaestro Username";
        public static final String LAT = "Latitude";
        public static final String LNG = "Longitude";
        public static final String ADDRESS = "Address";
        public static final String PRODUCT = "Product";

        public static final String AP_SCAN_RESULT = "AP Scan Result";


        public static final String SUBNET = "Subnet";
        public static final String GATEWAY = "Gateway";
        public static final String NAT = "NAT";
        public static final String PPPOE_SERVER = "PPPoE Server";
        public static final String PPPOE_USER = "PPPoE User";
        public static final String PPPOE_PASS = "PPPoE Password";
        public static final String AAA_USER = "AAA User";
        public static final String AAA_PASS = "AAA Password";
        public static final String IDENTITY = "Identity";
        public static final String REALM = "Realm";
        public static final String CHAPPAP = "CHAPPAP";

        public static final String NAME = "Name";
        public static final String MODE = "Mode";
        public static final String SECURITY = "Security";
        public static final String IP_SETTING = "IP Setting";
        public static final String DNS = "DNS";
        public static final String PPPOE_SERVICE = "PPPoE Service";
        public static final String PPPOE_AUTH = "PPPoE Auth";
        public static final String MANAGEMENT_VLAN = "Mgmt VLAN";
        public static final String DATA_VLAN = "Data VLAN";
        public static final String PHASE_ONE ="Phase 1";
        public static final String PHASE_TWO ="Phase 2";

        /**
         * PSK_256 and the PSK, SSR and AAA labels below have no matching JSON_KEYS field with the
         * same name.
         */
        public static final String PSK_256 = "PSK 256";
        public static final String IP_ADDRESS = "IP Address";
        public static final String PHONE = "Phone";
        public static final String TYPE = "Type";


        public static final String PSK = "PSK";
        public static final String SSR = "SSR";
        public static final String AAA = "AAA";
    }

    /**
     * The numbering follows the declaration order of SelectedAAATypeString: 0 hyphen, 1 colon, 2
     * none, 3 other. Nothing links the two tables, so reordering one breaks a lookup by position.
     */
    public static final class SelectedAAAType {

        public static final int MAC_HYPHEN_FORMAT = 0;
        public static final int MAC_COLON_FORMAT = 1;
        public static final int MAC_NO_FORMAT = 2;
        public static final int OTHER = 3;
    }

    public static final class SelectedAAATypeString {

        public static final String MAC_HYPHEN = "mac_hyphen";
        public static final String MAC_COLON = "mac_colon";
        public static final String MAC_NONE = "mac_none";
        public static final String OTHER = "other";
    }

    /**
     * The selected state is 1 and the unselected state is 0, the reverse of the declaration order.
     */
    public static final class SelectedStatus {
        public static final int STATUS_SELECTED = 1;
        public static final int STATUS_UNSELECTED = 0;
    }

    public static final class LEGAL_CONTENT_TYPE {
        public static final int TNC = 1;
        public static final int SOFTWARE_LICENCE = 2;
    }

    /**
     * The indexes line up with the IP_CONFIG labels by name: index 1 goes with "Static" and index
     * 2 with "PPPoE".
     */
    public static final class IP_CONFIG_INDEX {
        public static final int DHCP = 0;
        public static final int STATIC = 1;
        public static final int PPPOE = 2;
    }

    public static final class IP_CONFIG {
        public static final String DHCP = "DHCP";
        public static final String STATIC = "Static";
        public static final String PPPOE = "PPPoE";
    }

    public static final class ENCRYPTION_TYPE {
        public static final String AES = "AES";
        public static final String DES = "DES";
    }

    /**
     * Case differs between values: CHAP_PAP and NONE are lowercase, CHAP and PAP are uppercase and
     * ALL is capitalized. An exact equals against input in another case fails.
     */
    public static final class PPPoE_AUTH_TYPE {
        public static final String CHAP_PAP = "chap/pap";
        public static final String CHAP = "CHAP";
        public static final String PAP = "PAP";
        public static final String ALL = "All";
        public static final String NONE = "none";
    }

    public static final class WORK_ORDER_MODES {
        public static final String MANUAL = "MANUAL";
        public static final String EDITABLE = "EDITABLE";
        public static final String AUTOMATED = "AUTOMATED";
        public static final String QUICK_ALIGN = "QUICK_ALIGN";
    }

    /**
     * The PMP_450 value is a prefix of the other four values, so a startsWith or contains test
     * against it also matches every variant. Only equals tells them apart.
     */
    public static final class PRODUCT_TYPE {

        public static final String PMP_450_I = "PMP450i";
        public static final String PMP_450_B = "PMP450b";
        public static final String PMP_450_B_RETRO = "PMP450bRetro";
        public static final String PMP_450 = "PMP450";
        public static final String PMP_450_D = "PMP450d";
    }

    /**
     * One band has two spellings, PMP_450_I_4 and PMP_450_I_4_SECOND, and the "3" family has three
     * strings. Matching one spelling does not match the others.
     */
    public static final class BOX_DEVICE_TYPE {
        public static final String PMP_450_I_900 = "900";
        public static final String PMP_450_5 = "5.4/5.7";
        public static final String PMP_450_I_2 = "2.4";
        public static final String PMP_450_I_4 = "4.9/5.9";
        public static final String PMP_450_I_4_SECOND = "4.9/5.925";
        public static final String PMP_450_I_3_TYPE_1 = "3";
        public static final String PMP_450_I_3_TYPE_2 = "3.6";
        public static final String PMP_450_I_3_TYPE_3= "3.5";
    }

    public static final class EPMP_TYPES {
        public static final String FORCE_130 = "Force130";
        public static final String NON_GPS = "NON_GPS";
        public static final String GPS = "GPS";
        public static final String AC = "AC";
    }

    public static final class ePMPBandwidths {
        public static final String FIVE_MHZ = "5MHz";
        public static final String TEN_MHZ = "10MHz";
        public static final String TWENTY_MHZ = "20MHz";
        public static final String FORTY_MHZ = "40MHz";
    }

    /**
     * Package-private, so only classes in utils can use these flags.
     */
    static final class BandwidthBytes {
        /**
         * Bit flags for the available bandwidths.
         */
        static final byte FIVE_MHZ = 0x08;
        static final byte TEN_MHZ = 0x04;
        /**
         * Each flag is a single distinct bit (0x01, 0x02, 0x04, 0x08, 0x10), so they can be OR-ed
         * into one byte and tested with a mask. For example, TWENTY_MHZ | FORTY_MHZ gives 0x03,
         * and (0x03 & TEN_MHZ) is 0, so 10 MHz is not set. Bit order does not follow the bandwidth
         * size: 20 MHz takes the lowest bit.
         */
        static final byte TWENTY_MHZ = 0x01;
        static final byte FORTY_MHZ = 0x02;
        static final byte EIGHTY_MHZ = 0x10;
    }

    public static final class ANT_TYPE {
        public static final int INTEGRATED = 0;
        public static final int EXTERNAL = 1;
    }

    public static final class LINK_TEST_TYPE {
        /**
         * The two codes are 1 and 3; no type here is numbered 2.
         */
        public static final int LINK_TEST_BRIDGING = 1;
        public static final int LINK_TEST_EXTRAPOLATED = 3;
    }

    /**
     * Declaration order here differs from PHASE1_INDEX, where EAPTTLS is 0, EAPMSCHAP2 is 1 and
     * EAPPEAP is 2. A lookup by position in this class would pair the wrong names.
     */
    public static final class PHASE1_VALUE {
        public static final String EAPPEAP = "eappeap";
        public static final String EAPTTLS = "eapttls";
        public static final String EAPMSCHAP2 ="eapMSChapV2";
    }

    public static final class PHASE2_VALUE {
        public static final String CHAP = "CHAP";
        public static final String PAP = "PAP";
        public static final String MSCHAP_V2 = "MSCHAPv2";
    }

    /**
     * PAP is index 0 here although PHASE2_VALUE declares CHAP first, so the index table alone sets
     * the order.
     */
    public static final class PHASE2_INDEX {
        public static final int PAP = 0;
        public static final int CHAP = 1;
        public static final int MSCHAP_V2 = 2;
    }

    public static final class PHASE1_INDEX {
        public static final int EAPTTLS = 0;
        public static final int EAPMSCHAP2 = 1;
        public static final int EAPPEAP = 2;
    }

    public static final class PSK_TYPE_VALUE {
        public static final String DEFAULT = "Default";
        public static final String CUSTOM = "Custom";
    }

    public static final class PSK_KEY_TYPE {
        public static final int DEFAULT = 0;
        public static final int CUSTOM = 1;
    }

    public static final class SECURITY_TYPE_VALUE {
        public static final String NONE = "None";
        public static final String PSK = "PSK";
        public static final String AAA = "AAA";
    }

    /**
     * The codes are numeric strings, "0" to "2", compared as text. Parsing to int gives the same
     * order as SECURITY_TYPE_VALUE: None, PSK, AAA.
     */
    public static final class SECURITY_TYPE {
        public static final String NONE = "0";
        public static final String PSK = "1";
        public static final String AAA = "2";
    }

    public static final class KEY_COUNTRY_VALUE {
        public static final String NONE = "None";
        public static final String OTHER = "Other";
        public static final String INDIA = "India";
    }

    /**
     * Same scheme as SECURITY_TYPE: NONE is "0", and the other codes follow KEY_COUNTRY_VALUE's
     * order.
     */
    public static final class KEY_COUNTRY {
        public static final String NONE = "0";
        public static final String OTHER = "1";
        public static final String INDIA = "2";
    }

    public static final class SERVER_TYPE_VALUE {
        public static final String NONE = "No cnMaestro";
        public static final String CLOUD = "Cloud";
        public static final String ON_PREMISES = "OnPremises";
    }

    /**
     * Unlike SECURITY_TYPE and KEY_COUNTRY, NONE is "3" here, not "0". The fields are also out of
     * numeric order: CLOUD "1", ON_PREMISES "2", NONE "3". Code that treats "0" as the empty
     * server choice will match nothing.
     */
    public static final class SERVER_TYPE {
        public static final String CLOUD = "1";
        public static final String NONE = "3";
        public static final String ON_PREMISES = "2";
    }

    public static final class OnBoardingStatus {

        /**
         * The codes run from 1 to 5, so 0 is not a status. Only these five have an int code;
         * OnBoardingStatusString adds four outcomes with no number.
         */
        public static final int ONBOARDING = 1;
        public static final int WAITING_FOR_DEVICE = 2;
        public static final int WAITING_FOR_APPROVAL = 3;
        public static final int UPDATING = 4;
        public static final int ONBOARDED = 5;

    }

    public static final class OnBoardingStatusString {

        public static final String ONBOARDING = "OnBoarding";
        public static final String WAITING_FOR_DEVICE = "Waiting for device";
        public static final String WAITING_FOR_APPROVAL = "Waiting for approval";
        public static final String UPDATING = "Updating";
        public static final String ONBOARDED = "OnBoarded";
        /**
         * These four outcome strings have no counterpart in OnBoardingStatus, so they exist only
         * as text.
         */
        public static final String ONBOARDED_WITH_ERRORS = "OnBoarded With Errors";
        public static final String SKIPPED = "Skipped OnBoarding";
        public static final String ALREADY_ONBOARDED = "Already OnBoarded";
        public static final String DEFERRED = "Deferred OnBoarding";
    }

    /**
     * NOT_DETECTED is mixed case with a space, while the other values are uppercase words.
     * CONNECTING is package-private, so only classes in utils can use it.
     */
    public static final class SessionStatus {

        public static final String NOT_DETECTED = "Not Detected";
        public static final String REBOOTING = "REBOOTING";
        public static final String REGISTERED = "REGISTERED";
        static final String CONNECTING = "CONNECTING";
        public static final String CONNECTED = "CONNECTED";
        public static final String SCANNING = "SCANNING";
    }

    public static final class CnMaestroStatus {

        /**
         * This value ends with a period, so an exact comparison needs it. These strings are also
         * distinct from SessionStatus: "Connected" here does not equal "CONNECTED" there under
         * equals.
         */
        public static final String WAITING_FOR_AP_SESSION = "Waiting for AP Session Establishment.";
        public static final String CONNECTING = "Connecting";
        public static final String DEVICE_APPROVAL_PENDING = "Device Approval Pending";
        public static final String CONNECTED = "Connected";
        public static final String INVALID_ONBOARDING_KEY = "Invalid Onboarding-Key";
        public static final String INSUFFICIENT_CREDENTIALS = "Insufficient Credentials";
        public static final String INVALID_CAMBIUM_ID = "Invalid Cambium-Id";
    }

}
