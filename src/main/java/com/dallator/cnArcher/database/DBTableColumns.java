/*
 * Holds the SQL column names for the app's SQLite tables as string constants, with one nested
 * class per table. Table code passes these strings to column builders, ContentValues keys, cursor
 * lookups and selections. Each nested class implements BaseColumns, directly or through a parent,
 * so it also exposes that interface's _ID and _COUNT names. Several classes reuse the same
 * strings, such as Latitude or WorkOrderId; the nested class only scopes the constant, and the
 * string alone reaches SQL. Subclasses inherit their parent's constants, so a child class names
 * both its own columns and its parent's.
 */
package com.dallator.cnArcher.database;

import android.provider.BaseColumns;

public final class DBTableColumns {

	/**
	 * Throwing, rather than only hiding the constructor, means even a reflective call cannot
	 * create an instance; the class serves only as a namespace for its nested constant classes.
	 */
	private DBTableColumns(){
		throw new IllegalStateException("Contract Class");
	}

	/**
	 * LATITUDE and LONGITUDE hold the same strings as in several other classes, so a query that
	 * joins such tables has to qualify these columns with the table name.
	 */
	public static class SiteColumns implements BaseColumns {
		public static final String NID = "NID";
		public static final String TID = "TID";
		public static final String OFFLINE = "Offline";
		public static final String ONLINE = "Online";
		public static final String LATITUDE = "Latitude";
		public static final String LONGITUDE = "Longitude";
		public static final String STATUS = "Status";
	}
	public static class TowerColumns implements BaseColumns {
		public static final String NAME = "Name";
		public static final String LATITUDE = "Latitude";
		public static final String LONGITUDE = "Longitude";
	}
	/**
	 * Constant names are upper snake case and most stored names are camel case, but COLOR_CODE,
	 * AUTH_TYPE and PMAC are stored in lower case. Code that writes raw SQL must use the string
	 * value, not the constant name.
	 */
	public static class APTableColumns implements BaseColumns {
		public static final String TX_POWER = "TXPower";
		public static final String FREQUENCY = "Frequency";
		public static final String BANDWIDTH = "Bandwidth";
		public static final String LATITUDE = "Latitude";
		public static final String LONGITUDE = "Longitude";
		public static final String DEVICE_TYPE = "DeviceType";
		public static final String MAX_RANGE = "MaxRange";
		public static final String TOWER_NAME = "TowerName";
		public static final String ANTENNA_GAIN = "AntennaGain";
		public static final String AZIMUTH = "Azimuth";
		public static final String BEAM_WIDTH = "BeamWidth";
		public static final String ELEVATION = "Elevation";
		public static final String MAC = "MAC";
		public static final String DEVICE_NAME = "DeviceName";
		public static final String HEIGHT = "Height";
		public static final String COLOR_CODE = "color_code";
		public static final String AUTH_TYPE = "auth_type";
		public static final String PMAC = "pmac";
	}
	public static class InstallationImageColumns implements BaseColumns {
		public static final String WORK_ORDER_ID = "WorkOrderId";
		public static final String IMAGE_CODE = "ImageCode";
		public static final String IMAGE_NAME = "ImageName";
	}
	/**
	 * FOR_ID and FOR_TYPE are inherited by PSKConfigColumns and AAAConfigColumns, so both tables
	 * carry the same _ForId and _ForType columns under the same constant names.
	 */
	public static class SecurityColumns implements BaseColumns {
		public static final String FOR_ID = "_ForId";
		public static final String FOR_TYPE = "_ForType";
	}
	/**
	 * KEY here maps to the column Key, which is a different column name from the one
	 * AAAConfigColumns.KEY and PPPoETableColumns.KEY map to.
	 */
	public static class PSKConfigColumns extends SecurityColumns {
		public static final String PSK_TYPE = "PskType";
		public static final String KEY = "Key";
		public static final String KEY_256 = "Key256";
		public static final String PSK_TYPE_256 = "PskType256";
	}
	public static class AAAConfigColumns extends SecurityColumns {
		public static final String PHASE1 = "phase1";
		public static final String PHASE2 = "phase2";
		/**
		 * The constant KEY is stored under the column name password, so PSK and AAA rows use
		 * different column names for the same constant name.
		 */
		public static final String KEY = "password";
		public static final String USERNAME = "username";
		public static final String IDENTITY = "identity";
		public static final String REALM = "realm";
		public static final String REALM_ENABLED = "realmEnabled";
		public static final String AAA_SECURITY_TYPE = "AAAType";
	}
	/**
	 * Most names from CustomerName through NatEnabled repeat WorkOrderTableColumns string for
	 * string, so a ContentValues key written for one table fits the other.
	 */
	public static class InstallSummaryColumns implements BaseColumns {
		public static final String CUSTOMER_NAME = "CustomerName";
		public static final String LATITUDE = "Latitude";
		public static final String LONGITUDE = "Longitude";
		public static final String START_TS = "StartTS";
		public static final String COMPLETED_TS = "CompletedTS";
		public static final String CUSTOMER_ID = "CustomerId";
		public static final String WORK_ORDER_ID = "WorkOrderId";
		public static final String COMPLETED = "Completed";
		public static final String ADDRESS = "Address";
		public static final String MODE = "Mode";
		public static final String PHONE = "Phone";
		public static final String IP_SETTING = "IPSetting";
		public static final String SECURITY = "Security";
		public static final String DATA_VLAN = "DataVLAN";
		public static final String MANAGEMENT_VLAN = "ManagementVLAN";
		public static final String PRODUCT = "Product";
		public static final String SM_NAME = "SmName";
		public static final String SM_HEIGHT = "SmHeight";
		public static final String USER_ID = "UserID";
		public static final String CAMBIUM_ID = "CambiumID";
		public static final String NAT_ENABLED = "NatEnabled";
		public static final String CONFIGURATION_UPGRADE = "ConfigurationUpgrade";
		public static final String SOFTWARE_UPGRADE = "SoftwareUpgrade";
		public static final String CONFIG_NAME = "ConfigName";
		public static final String SM_TYPE = "SMType";
		public static final String REGISTERED_AP_FREQUENCY = "RegisteredAPFrequency";
		public static final String REGISTERED_AP_BANDWIDTH = "RegisteredAPBandwidth";
		public static final String REGISTERED_AP_MAC = "RegisteredAPMac";
		public static final String ANTENNA_NAME ="AntennaName";
		public static final String ANTENNA_GAIN ="AntennaGain";
		public static final String CBRS_ENABLED = "CbrsEnabled";
		public static final String PCI = "pci";
		public static final String SSR = "SSR";
		public static final String HOST_NAME = "hostname";
		public static final String SOFTWARE_VERSION = "SoftwareVersion";
		public static final String IMSI = "imsi";
		public static final String IMEI = "imei";
		public static final String MSN = "MSN";
		public static final String MAC = "MAC";
		public static final String INSTALLER_COMMENT = "InstallerComment";
		public static final String INSTALLER_NOTES = "InstallerNotes";
		public static final String INSTALL_SUMMARY_SYNC_STATUS = "InstallSummarySyncStatus";
		public static final String ONBOARDING_STATUS = "OnBoardingStatus";
		public static final String ONBOARDING_DETAILS = "OnBoardingDetails";
		public static final String SERVER_URL = "ServerURL";
		public static final String CONFIG_STATUS = "ConfigStatus";
		public static final String BEST_DBM = "BestDbm";
		public static final String CURRENT_DBM = "CurrentDbm";
	}
	/**
	 * Reuses every static IP column, including the inherited WORK_ORDER_ID, and adds
	 * INSTALL_SUMMARY_ID, so one constant set describes both static IP tables. Java allows this
	 * class to appear before StaticIpTableColumns is declared.
	 */
	public static class InstallSummaryStaticColumns extends StaticIpTableColumns {
		public static final String INSTALL_SUMMARY_ID = "InstallSummaryId";
	}
	/**
	 * Same pattern as the static IP pair: every PPPoE column is inherited, and INSTALL_SUMMARY_ID
	 * is added for the summary copy of the table.
	 */
	public static class InstallSummaryPPPoEColumns extends PPPoETableColumns {
		public static final String INSTALL_SUMMARY_ID = "InstallSummaryId";
	}
	/**
	 * KEY maps to Password and AUTH_TYPE maps to AuthType, strings that differ from those of the
	 * same-named constants in AAAConfigColumns and APTableColumns.
	 */
	public static class PPPoETableColumns implements BaseColumns{
		public static final String WORK_ORDER_ID = "WorkOrderId";
		public static final String USERNAME = "Username";
		public static final String KEY = "Password";
		public static final String SERVICE_NAME = "ServiceName";
		public static final String ACCESS_CONCENTRATOR = "AccessConcentrator";
		public static final String AUTH_TYPE = "AuthType";
	}
	public static class StaticIpTableColumns implements BaseColumns {
		public static final String WORK_ORDER_ID = "WorkOrderId";
		public static final String IP = "IP";
		public static final String SUBNET = "Subnet";
		public static final String GATEWAY = "Gateway";
		public static final String DNS = "DNS";
	}
	/**
	 * Shares its first columns with InstallSummaryColumns and adds template, staging, comment and
	 * firmware columns that the summary does not have.
	 */
	public static class WorkOrderTableColumns implements BaseColumns {
		public static final String CUSTOMER_NAME = "CustomerName";
		public static final String LATITUDE = "Latitude";
		public static final String LONGITUDE = "Longitude";
		public static final String START_TS = "StartTS";
		public static final String COMPLETED_TS = "CompletedTS";
		public static final String CUSTOMER_ID = "CustomerId";
		public static final String COMPLETED = "Completed";
		public static final String ADDRESS = "Address";
		public static final String MODE = "Mode";
		public static final String PHONE = "Phone";
		public static final String IP_SETTING = "IPSetting";
		public static final String SECURITY = "Security";
		public static final String DATA_VLAN = "DataVLAN";
		public static final String MANAGEMENT_VLAN = "ManagementVLAN";
		public static final String PRODUCT = "Product";
		public static final String SM_NAME = "SmName";
		public static final String SM_HEIGHT = "SmHeight";
		public static final String NAT_ENABLED = "NatEnabled";
		public static final String EPMP_AP_SSID = "epmp_ap_ssid";
		public static final String COLOR_CODE = "color_code";
		public static final String TEMPLATE = "Template";
		public static final String TEMPLATE_VARS = "TemplateVars";
		public static final String STAGING_CONFIG = "staging_config";
		public static final String COMMENTS = "Comments";
		public static final String FIRMWARE = "Firmware";
	}
	public static class LinkTestResultsColumns implements BaseColumns {
		/**
		 * Spelled WorkOrderID, unlike the WorkOrderId used in the other classes. SQLite compares
		 * column names without regard to case, so both spellings would name the same column within
		 * one table.
		 */
		public static final String WORK_ORDER_ID = "WorkOrderID";
		public static final String TEST_MODE = "TestMode";
		public static final String TEST_TIME = "TestTime";
		public static final String UP_LINK_EFFICIENCY = "UP_LINK_EFFICIENCY";
		public static final String DOWN_LINK_EFFICIENCY = "DOWN_LINK_EFFICIENCY";
		public static final String UPLINK_MODULATION = "UplinkModulation";
		public static final String DOWNLINK_MODULATION = "DownlinkModulation";
		public static final String UPLINK_THROUGHPUT = "UplinkThroughput";
		public static final String DOWNLINK_THROUGHPUT = "DownlinkThroughput";
		public static final String SNR_H_UP = "SNR_H_UP";
		public static final String SNR_H_DOWN = "SNR_H_DOWN";
		public static final String SNR_V_UP = "SNR_V_UP";
		public static final String SNR_V_DOWN = "SNR_V_DOWN";
	}
	/**
	 * The three scan-result classes share SUMMARY_ID with the same SummaryID string, but each
	 * names its own further columns.
	 */
	public static class APcnRangerScanResultColumns implements BaseColumns {
		public static final String SUMMARY_ID = "SummaryID";
		public static final String TOWER = "Tower";
		public static final String FREQUENCY = "Frequency";
		public static final String BANDWIDTH = "Bandwidth";
		public static final String PCI = "pci";
		public static final String PLMN = "PLMN";
		public static final String RSRP = "RSRP";
		public static final String RSRQ = "RSRQ";
	}

	public static class APePMPScanResultColumns implements BaseColumns {
		public static final String SUMMARY_ID = "SummaryID";
		public static final String TOWER = "Tower";
		public static final String SSID = "SSID";
		public static final String BSSID = "BSSID";
		public static final String BANDWIDTH = "Bandwidth";
		public static final String FREQUENCY = "Frequency";
		public static final String AP_CAPS = "APCaps";
		public static final String AUTH_METHOD = "AuthMethod";
		public static final String CHANNEL = "Channel";
		public static final String CRITERIA = "Criteria";
		public static final String INTERVAL = "Interval";
		public static final String NE_AGE = "NEAge";
		public static final String NE_STATE = "NEState";
		public static final String NOISE = "Noise";
		public static final String RATE = "Rate";
		public static final String REMAINING_STA = "RemainingSTA";
		public static final String RSSI = "RSSI";
		public static final String SNR = "SNR";
		public static final String SCAN_AGE = "ScanAge";
	}

	public static class APScanResultColumns implements BaseColumns {
		public static final String SUMMARY_ID = "SummaryID";
		public static final String AP_MAC_ADDRESS = "APMacAddress";
		public static final String REGISTERED_SM_COUNT = "RegisteredSMCount";
		/**
		 * Constant names here do not match the stored strings: AP_AUTH_FAIL_COUNT is stored as
		 * EvalAuthFailCount and AP_AUTHENTICATION as EvalAuthentication.
		 */
		public static final String AP_AUTH_FAIL_COUNT = "EvalAuthFailCount";
		public static final String AP_AUTHENTICATION = "EvalAuthentication";
		public static final String AP_BANDWIDTH = "ApBandwidth";
		public static final String AP_FREQUENCY = "ApFrequency";
		public static final String AP_TOWER_NAME ="TowerName";
		public static final String AP_RSSI ="RSSI";
		public static final String AP_COLOR_CODE ="ColorCode";
	}

	/**
	 * FrequencyTable's raw selections write bands, status, frequencies and deviceType literally.
	 * Changing these strings without changing those selections would make the queries name columns
	 * the table does not have.
	 */
	public static class FrequencyTableColumns implements BaseColumns {
		public static final String BANDS = "bands";
		public static final String FREQUENCIES = "frequencies";
		public static final String STATUS = "status";
		public static final String DEVICE_TYPE = "deviceType";
	}
	/**
	 * Uses the same bands, deviceType and status strings as FrequencyTableColumns, with bandwidths
	 * in place of frequencies; BANDWIDTHS equals DBTables.BANDWIDTHS_TABLE_NAME.
	 */
	public static class BandwidthTableColumns implements BaseColumns {
		public static final String BANDS = "bands";
		public static final String BANDWIDTHS = "bandwidths";
		public static final String DEVICE_TYPE = "deviceType";
		public static final String STATUS = "status";
	}
}
