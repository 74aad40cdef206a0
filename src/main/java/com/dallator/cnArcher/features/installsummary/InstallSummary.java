/*
 * Holds the record of one subscriber-module install: device identity, antenna, registered AP and
 * signal readings, customer details, network and security settings, and onboarding-server results.
 * It extends BaseModel, so it is saved as a row, and it crosses Android components as a
 * Parcelable; the Parcel constructor must read fields in exactly the order writeToParcel writes
 * them. The updateInstallSummary overloads copy values in from device info, antenna choice, AP
 * scans and signal readings as an install proceeds. buildInstallSummaryFormats then renders a
 * text, a JSON and an HTML summary. Each rendering branches on smType and reads link tests by
 * workOrderID, and AP scans, AAA/PSK settings and static-IP or PPPoE settings by the row id.
 */
package com.dallator.cnArcher.features.installsummary;

import android.content.res.AssetManager;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.db.model.BaseModel;
import com.dallator.cnArcher.base.db.util.DbUtil;
import com.dallator.cnArcher.database.AAATable;
import com.dallator.cnArcher.database.APScanResultModel;
import com.dallator.cnArcher.database.APScanResultTable;
import com.dallator.cnArcher.database.APcnRangerScanResultTable;
import com.dallator.cnArcher.database.APePMPScanResultTable;
import com.dallator.cnArcher.database.InstallSummaryPPPoEConfigTable;
import com.dallator.cnArcher.database.InstallSummaryStaticIPConfigTable;
import com.dallator.cnArcher.database.LinkTestResultModel;
import com.dallator.cnArcher.database.LinkTestResultTable;
import com.dallator.cnArcher.database.PSKTable;
import com.dallator.cnArcher.features.antenna.Antenna;
import com.dallator.cnArcher.features.workorder.PPPoEConfig;
import com.dallator.cnArcher.features.workorder.StaticIpConfig;
import com.dallator.cnArcher.features.workorder.WorkOrder;
import com.dallator.cnArcher.model.AAAConfig;
import com.dallator.cnArcher.model.APcnRangerScanModel;
import com.dallator.cnArcher.model.APePMPScanModel;
import com.dallator.cnArcher.model.ConfigStatus;
import com.dallator.cnArcher.model.NATStatus;
import com.dallator.cnArcher.model.PSKConfig;
import com.dallator.cnArcher.model.SMInfo;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.ComparableVersion;
import com.dallator.cnArcher.utils.Constants;
import com.dallator.cnArcher.utils.DateUtils;
import com.dallator.cnArcher.utils.EPMPUtils;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.ResourceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallSummary extends BaseModel {
    /**
     * Rebuilds instances from a Parcel through the protected Parcel constructor, which is what
     * lets the summary be passed in Intents and Bundles.
     */
    public static final Parcelable.Creator<InstallSummary> CREATOR = new Parcelable.Creator<InstallSummary>() {
        @Override
        public InstallSummary createFromParcel(Parcel in) {
            return new InstallSummary(in);
        }

        @Override
        public InstallSummary[] newArray(int size) {
            return new InstallSummary[size];
        }
    };
    /**
     * Fixed label and value strings shared by the HTML, JSON and text renderings, so the three
     * outputs use the same wording for the same state.
     */
    private static final String DEFAULT = "Default";
    private static final String CUSTOM = "Custom";
    private static final String EXTRAPOLATED = "Extrapolated";
    private static final String BRIDGING = "Bridging";
    private static final String MBPS = " Mbps";
    private static final String NOT_APPLICABLE = "Not applicable";
    private static final String DBI_GAIN = " dBi gain)";
    private static final String ENABLED = "Enabled";
    private static final String DISABLED = "Disabled";
    private static final String NO_EXT_ANTENNA = "No External Antenna";
    /**
     * Suffix for a single-argument SQL selection; "WorkOrderID" + ARG gives "WorkOrderID = ? ",
     * the same text the JSON and text renderings write out in full.
     */
    private static final String ARG = " = ? ";
    private static final String NOT_CONFIG = "Not Configured";
    /**
     * Log tag taken from the simple class name, used by the logging calls in the rendering
     * methods.
     */
    private String TAG = InstallSummary.class.getSimpleName();

    /**
     * Links the summary to a work order; a value above zero makes the JSON and text renderings add
     * customer fields, and link-test rows are looked up by this id rather than by the row id.
     */
    private int workOrderID;
    private String msn;
    /**
     * Filled from the device ESN by updateInstallSummary(SMInfo); the AAA sections also derive the
     * displayed user name from it.
     */
    private String mac;
    private String softwareVersion;
    /**
     * Copied from the device info's antenna type; it is only stored and parceled here.
     */
    private int antennaType;
    private String antennaName;
    /**
     * Appended as a dBi figure only when the antenna name contains the localized "other antenna"
     * text.
     */
    private int antennaGain;
    private String registeredAPMac;
    /**
     * Registered AP values are kept as display strings; the ePMP update adds " MHz" units before
     * storing them.
     */
    private String registeredAPBandwidth;
    private String registeredAPFrequency;
    /**
     * Received-power and signal readings set together by the three-float updateInstallSummary
     * overload; zero is the initDBRequired baseline.
     */
    private float currentDbm;
    private float bestDbm;
    private float ssr;
    /**
     * Free-text onboarding result; its getter maps null to "", and hasDeferredOnBoarding compares
     * it without regard to case.
     */
    private String onBoardingStatus;
    private String onBoardingDetails;
    private String installerComment;
    private String softwareUpgrade;
    private String configurationUpgrade;

    private String customerId;
    private String customerName;
    private String phone;
    private String address;

    private String product;
    /**
     * Compared against "QUICK_ALIGN" by isQuickAlign and against the work order modes resource
     * array by isAutomated and isEditable.
     */
    private String mode;
    private String smName;
    private int smHeight;
    /**
     * Three-state value: besides ENABLED and DISABLED, ERROR makes every rendering print
     * "read-error" for NAT.
     */
    private NATStatus natEnabled = NATStatus.DISABLED;
    /**
     * Expected to be "DHCP", "Static" or "PPPoE"; the renderings switch on this exact text, and in
     * the HTML any other value becomes "read-error".
     */
    private String ipSetting = "DHCP";
    /**
     * Both VLAN fields start at 1, which counts as disabled for every type except ePMP, where only
     * 0 means disabled; -1 is rendered as "read-error".
     */
    private int managementVLAN = 1;
    private int dataVLAN = 1;
    /**
     * Security code as text: "1" renders as PSK and "2" as AAA; "0" and unknown codes render as
     * none.
     */
    private String security = "0";
    /**
     * Coordinates in degrees; an exact 0 is treated as "not detected" or "not configured" by the
     * HTML and cnRanger outputs.
     */
    private double latitude;
    private double longitude;

    private boolean completed = false;
    /**
     * Both timestamps are millisecond epoch values as used by java.util.Date; the install duration
     * is completed minus start.
     */
    private long startTimeStamp;
    private long completedTimeStamp;
    /**
     * Server address from which getServerType derives the server kind; empty means no onboarding
     * server.
     */
    private String serverURL;
    private String userID;
    private String cambiumID;

    private String configName;
    private String installerNotes;
    private int cbrsEnabled;

    /**
     * Selects the rendering branch: cnRanger has its own layouts, PMP reads the PMP scan table,
     * and every other type reads the ePMP scan table.
     */
    private SMType smType = SMType.UNKNOWN;

    /**
     * Written to parcels by name and read back with valueOf, unlike the two enums written by
     * ordinal.
     */
    private ConfigStatus configStatus = ConfigStatus.NO_CONFIG;
    /**
     * Sync flag that is only stored, read back and parceled here.
     */
    private int installSummarySyncStatus = 0;
    /**
     * Cached renderings, all null until buildInstallSummaryFormats has run.
     */
    private String mReadableFormat, mHTMLFormat;
    private JSONObject mJsonFormat;

    private String imei;
    private String imsi;
    private String pci;
    private String hostName;
    /**
     * Empty constructor for building a summary field by field; the field initializers supply DHCP,
     * VLAN 1, security "0", DISABLED NAT and UNKNOWN type.
     */
    public InstallSummary() {
    }

    /**
     * Reads every field in the same order writeToParcel writes it; adding, removing or reordering
     * a field in one method without the other shifts every later read.
     */
    protected InstallSummary(Parcel in) {
        super(in);
        workOrderID = in.readInt();
        msn = in.readString();
        mac = in.readString();
        softwareVersion = in.readString();
        antennaType = in.readInt();
        antennaName = in.readString();
        antennaGain = in.readInt();
        registeredAPMac = in.readString();
        registeredAPBandwidth = in.readString();
        registeredAPFrequency = in.readString();
        currentDbm = in.readFloat();
        bestDbm = in.readFloat();
        ssr = in.readFloat();
        onBoardingStatus = in.readString();
        onBoardingDetails = in.readString();
        installerComment = in.readString();
        softwareUpgrade = in.readString();
        configurationUpgrade = in.readString();
        customerId = in.readString();
        customerName = in.readString();
        phone = in.readString();
        address = in.readString();
        product = in.readString();
        mode = in.readString();
        smName = in.readString();
        smHeight = in.readInt();
        // The enum is stored as its ordinal, so this lookup depends on NATStatus keeping the same
        // constant order on both sides of the parcel.
        natEnabled = NATStatus.values()[in.readInt()];
        ipSetting = in.readString();
        managementVLAN = in.readInt();
        dataVLAN = in.readInt();
        security = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        // The boolean travels as one byte, 1 for true and 0 for false, matching the write side.
        completed = in.readByte() != 0;
        startTimeStamp = in.readLong();
        completedTimeStamp = in.readLong();
        serverURL = in.readString();
        userID = in.readString();
        cambiumID = in.readString();

        // Same ordinal mapping as NAT; writeToParcel replaces a null type with UNKNOWN, so a valid
        // ordinal is always written.
        smType = SMType.values()[in.readInt()];
        // valueOf needs the exact constant name, so this works as long as ConfigStatus.toString
        // returns the constant name.
        configStatus = ConfigStatus.valueOf(in.readString());
        configName = in.readString();
        installerNotes = in.readString();
        cbrsEnabled = in.readInt();
        installSummarySyncStatus = in.readInt();
        imei = in.readString();
        imsi = in.readString();
        pci = in.readString();
        hostName = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(workOrderID);
        dest.writeString(msn);
        dest.writeString(mac);
        dest.writeString(softwareVersion);
        dest.writeInt(antennaType);
        dest.writeString(antennaName);
        dest.writeInt(antennaGain);
        dest.writeString(registeredAPMac);
        dest.writeString(registeredAPBandwidth);
        dest.writeString(registeredAPFrequency);
        dest.writeFloat(currentDbm);
        dest.writeFloat(bestDbm);
        dest.writeFloat(ssr);
        dest.writeString(onBoardingStatus);
        dest.writeString(onBoardingDetails);
        dest.writeString(installerComment);
        dest.writeString(softwareUpgrade);
        dest.writeString(configurationUpgrade);
        dest.writeString(customerId);
        dest.writeString(customerName);
        dest.writeString(phone);
        dest.writeString(address);
        dest.writeString(product);
        dest.writeString(mode);
        dest.writeString(smName);
        dest.writeInt(smHeight);
        // A null NAT status is replaced with ERROR on the object itself before its ordinal is
        // written, so a null status reads back as ERROR.
        if (natEnabled == null) {
            natEnabled = NATStatus.ERROR;
        }
        dest.writeInt(natEnabled.ordinal());
        dest.writeString(ipSetting);
        dest.writeInt(managementVLAN);
        dest.writeInt(dataVLAN);
        dest.writeString(security);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeByte((byte) (completed ? 1 : 0));
        dest.writeLong(startTimeStamp);
        dest.writeLong(completedTimeStamp);
        dest.writeString(serverURL);
        dest.writeString(userID);
        dest.writeString(cambiumID);

        // A null type is stored back as UNKNOWN on this instance, so the reader never sees an
        // invalid ordinal.
        if (smType == null) {
            smType = SMType.UNKNOWN;
        }
        dest.writeInt(smType.ordinal());
        // The status is written by name so the reader can rebuild it with valueOf.
        dest.writeString(configStatus.toString());
        dest.writeString(configName);
        dest.writeString(installerNotes);
        dest.writeInt(cbrsEnabled);
        dest.writeInt(installSummarySyncStatus);
        dest.writeString(imei);
        dest.writeString(imsi);
        dest.writeString(pci);
        dest.writeString(hostName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getWorkOrderID() {
        return workOrderID;
    }

    public void setWorkOrderID(int workOrderID) {
        this.workOrderID = workOrderID;
    }

    public String getMsn() {
        return msn;
    }

    public void setMsn(String msn) {
        this.msn = msn;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public int getAntennaType() {
        return antennaType;
    }

    public void setAntennaType(int antennaType) {
        this.antennaType = antennaType;
    }

    public String getAntennaName() {
        return antennaName;
    }

    public void setAntennaName(String antennaName) {
        this.antennaName = antennaName;
    }

    public int getAntennaGain() {
        return antennaGain;
    }

    public void setAntennaGain(int antennaGain) {
        this.antennaGain = antennaGain;
    }

    public String getRegisteredAPMac() {
        return registeredAPMac;
    }

    public void setRegisteredAPMac(String registeredAPMac) {
        this.registeredAPMac = registeredAPMac;
    }

    public String getRegisteredAPBandwidth() {
        return registeredAPBandwidth;
    }

    public void setRegisteredAPBandwidth(String registeredAPBandwidth) {
        this.registeredAPBandwidth = registeredAPBandwidth;
    }

    public String getRegisteredAPFrequency() {
        return registeredAPFrequency;
    }

    public void setRegisteredAPFrequency(String registeredAPFrequency) {
        this.registeredAPFrequency = registeredAPFrequency;
    }

    public float getCurrentDbm() {
        return currentDbm;
    }

    public void setCurrentDbm(float currentDbm) {
        this.currentDbm = currentDbm;
    }

    public float getBestDbm() {
        return bestDbm;
    }

    public void setBestDbm(float bestDbm) {
        this.bestDbm = bestDbm;
    }

    public float getSsr() {
        return ssr;
    }

    public void setSsr(float ssr) {
        this.ssr = ssr;
    }

    /**
     * Maps a null status to an empty string, which lets the HTML check use isEmpty without a
     * separate null test.
     */
    public String getOnBoardingStatus() {
        return onBoardingStatus == null ? "" : onBoardingStatus;
    }

    public void setOnBoardingStatus(String onBoardingStatus) {
        this.onBoardingStatus = onBoardingStatus;
    }

    public String getOnBoardingDetails() {
        return onBoardingDetails;
    }

    public void setOnBoardingDetails(String onBoardingDetails) {
        this.onBoardingDetails = onBoardingDetails;
    }

    public String getInstallerComment() {
        return installerComment;
    }

    public void setInstallerComment(String installerComment) {
        this.installerComment = installerComment;
    }

    public String getSoftwareUpgrade() {
        return softwareUpgrade;
    }

    public void setSoftwareUpgrade(String softwareUpgrade) {
        this.softwareUpgrade = softwareUpgrade;
    }

    public String getConfigurationUpgrade() {
        return configurationUpgrade;
    }

    public void setConfigurationUpgrade(String configurationUpgrade) {
        this.configurationUpgrade = configurationUpgrade;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getSmName() {
        return smName;
    }

    public void setSmName(String smName) {
        this.smName = smName;
    }

    public int getSmHeight() {
        return smHeight;
    }

    public void setSmHeight(int smHeight) {
        this.smHeight = smHeight;
    }

    /**
     * True only for ENABLED; both DISABLED and ERROR give false, so callers that need the error
     * state must use getNatEnabled.
     */
    public boolean isNatEnabled() {
        return NATStatus.ENABLED == natEnabled;
    }

    /**
     * The boolean form can only produce ENABLED or DISABLED, never ERROR.
     */
    public void setNatEnabled(boolean nat) {
        natEnabled = nat ? NATStatus.ENABLED : NATStatus.DISABLED;
    }

    public NATStatus getNatEnabled() {
        return natEnabled;
    }

    /**
     * Accepts any value including null; writeToParcel later turns a null into ERROR.
     */
    public void setNatEnabled(NATStatus natEnabled) {
        this.natEnabled = natEnabled;
    }

    public String getIpSetting() {
        return ipSetting;
    }

    public void setIpSetting(String ipSetting) {
        this.ipSetting = ipSetting;
    }

    public int getManagementVLAN() {
        return managementVLAN;
    }

    public void setManagementVLAN(int managementVLAN) {
        this.managementVLAN = managementVLAN;
    }

    public int getDataVLAN() {
        return dataVLAN;
    }

    public void setDataVLAN(int dataVLAN) {
        this.dataVLAN = dataVLAN;
    }

    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public long getStartTimeStamp() {
        return startTimeStamp;
    }

    public void setStartTimeStamp(long startTimeStamp) {
        this.startTimeStamp = startTimeStamp;
    }

    public long getCompletedTimeStamp() {
        return completedTimeStamp;
    }

    public void setCompletedTimeStamp(long completedTimeStamp) {
        this.completedTimeStamp = completedTimeStamp;
    }

    public String getInstallerNotes() {
        return installerNotes;
    }

    public void setInstallerNotes(String installerNotes) {
        this.installerNotes = installerNotes;
    }

    public SMType getSmType() {
        return smType;
    }

    /**
     * Returns the cached HTML, which stays null until buildInstallSummaryFormats has run.
     */
    public String getHTMLFormat() {
        return mHTMLFormat;
    }

    public void setSmType(SMType smType) {
        this.smType = smType;
    }

    public void setInstallSummarySyncStatus(int installSummarySyncStatus) {
        this.installSummarySyncStatus = installSummarySyncStatus;
    }

    /**
     * ePMP devices use 0 for "no VLAN", other types use 1; for example a value of 1 counts as
     * enabled on ePMP but not on PMP.
     */
    public boolean isManagementVLANEnabled() {
        if (SMType.ePMP == smType) {
            return managementVLAN != 0;
        }
        return managementVLAN != 1;
    }

    /**
     * Same rule as the management VLAN: ePMP disables at 0, other types at 1.
     */
    public boolean isDataVLANEnabled() {
        if (SMType.ePMP == smType) {
            return dataVLAN != 0;
        }
        return dataVLAN != 1;
    }

    /**
     * return Location.
     * This method will return a new allocated Location for latitude and longitude.
     *
     * @return Location
     */
    public Location getLocation() {
        // Builds a new Location under the provider name "GPS" with only the stored coordinates
        // set; changes to it do not reach this summary.
        final Location location = new Location("GPS");
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        return location;
    }

    /**
     * Copies device identity from the device info: product, MSN, software version, ESN and antenna
     * type.
     */
    public void updateInstallSummary(SMInfo smInfo) {
        setProduct(smInfo.getProductName());
        setMsn(smInfo.getMsn());
        setSoftwareVersion(smInfo.getSoftwareVersion());
        // The device ESN is stored in the mac field, which later feeds the AAA user name
        // derivation.
        setMac(smInfo.getEsn());
        setAntennaType(smInfo.getAntType());
    }

    /**
     * Stores the antenna name with its model number in parentheses when one exists, for example
     * name "A" with model "B" becomes "A (B)", plus the external gain used by the "other antenna"
     * display.
     */
    public void updateInstallSummary(Antenna antenna) {
        if (!TextUtils.isEmpty(antenna.getModelNumber())) {
            setAntennaName(antenna.getName() + " (" + antenna.getModelNumber() + ")");
        } else {
            setAntennaName(antenna.getName());
        }
        setAntennaGain(antenna.getExternalGain());
    }

    /**
     * Records the AP the device registered with, from a PMP scan result, as plain strings.
     */
    public void updateInstallSummary(APScanResultModel apResult) {
        setRegisteredAPMac(apResult.getApMacAddress());
        setRegisteredAPBandwidth(apResult.getApBandwidth());
        setRegisteredAPFrequency(apResult.getApFrequency());
    }

    /**
     * Stores the current and best received power and the signal ratio in one call.
     */
    public void updateInstallSummary(float currentRSSI, float bestRSSI, float ssr) {
        setCurrentDbm(currentRSSI);
        setBestDbm(bestRSSI);
        setSsr(ssr);
    }

    /**
     * Checks the onboarding status against a fixed deferred marker without regard to case; null
     * gives false.
     */
    public boolean hasDeferredOnBoarding() {
        return "Deferred OnBoarding".equalsIgnoreCase(onBoardingStatus);
    }

    public int getCbrsEnabled() {
        return cbrsEnabled;
    }

    public void setCbrsEnabled(int cbrsEnabled) {
        this.cbrsEnabled = cbrsEnabled;
    }

    public String getServerURL() {
        return serverURL;
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getCambiumID() {
        return cambiumID;
    }

    public void setCambiumID(String cambiumID) {
        this.cambiumID = cambiumID;
    }

    public String getReadableFormat() {
        return mReadableFormat;
    }

    public JSONObject getJsonFormat() {
        return mJsonFormat;
    }

    /**
     * Demo mode is flagged by the installer comment equal to "IsDemoMode"; the renderings repeat
     * this check to hide server-related sections.
     */
    public boolean isDemoMode() {
        return "IsDemoMode".equals(installerComment);
    }

    public ConfigStatus getConfigStatus() {
        return configStatus;
    }

    public void setConfigStatus(ConfigStatus configStatus) {
        this.configStatus = configStatus;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public String getConfigName() {
        return configName;
    }

    public int getInstallSummarySyncStatus() {
        return installSummarySyncStatus;
    }

    public String getPci() {
        return pci;
    }

    public void setPci(String pci) {
        this.pci = pci;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }
    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImei() {
        return imei;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getHostName() {
        return hostName;
    }
    /**
     * Renders and caches the text, JSON and HTML forms in that order; if one step throws, the
     * forms rendered before it stay updated and the rest keep their previous values.
     */
    public void buildInstallSummaryFormats() throws JSONException, IOException {
        // Logged at error level even though this marks normal progress.
        InstallerLog.e(TAG, "Creating Attachment files");

        // Each rendering queries the database for link tests, scans and security settings, so this
        // should run after those rows are saved for this summary.
        mReadableFormat = toReadableFormat();
        mJsonFormat = toJSONFormat();
        mHTMLFormat = toHTMlFormat();
    }
    /**
     * HTML-encodes the string form of any value and lets null stay null.
     */
    private static String escapeHtml(Object value) {
        return value == null ? null : TextUtils.htmlEncode(value.toString());
    }

    /**
     * Builds the cnRanger HTML from its asset template by replacing $-placeholders with field
     * values, escaping user text.
     */
    private String getHtmlFormatOfCnRanger()throws IOException{
        final AssetManager manager = CambiumApplication.getAppContext().getAssets();
        // The stream is opened outside the try, so a missing asset throws straight to the caller;
        // once open it is closed in the finally block even when reading fails.
        InputStream in = manager.open("summary_template_ranger.html");

        // The read error is printed and rethrown, so the caller sees the failure instead of an
        // empty template.
        String template = "";
        try {
            template = IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            in.close();
        }
        // The cnRanger layout has no installer info section, so its placeholder is always removed.
        template = template.replace("$installerInfo", "");

        // Empty or null customer fields show "Not Configured"; present values are HTML-escaped
        // before insertion.
        template = template.replace("$customerID", TextUtils.isEmpty(getCustomerId()) ? NOT_CONFIG : escapeHtml(getCustomerId()));

        if (TextUtils.isEmpty(getCustomerName())) {
            template = template.replace("$customerName", NOT_CONFIG);
        } else {
            template = template.replace("$customerName", escapeHtml(getCustomerName()));
        }

        if (TextUtils.isEmpty(getAddress())) {
            template = template.replace("$address", NOT_CONFIG);
        } else {
            template = template.replace("$address", escapeHtml(getAddress()));
        }

        if (TextUtils.isEmpty(getPhone())) {
            template = template.replace("$phone", NOT_CONFIG);
        } else {
            template = template.replace("$phone", escapeHtml(getPhone()));
        }
        // When the product is null the $product placeholder is left in place, and the later
        // $deviceName replacement also uses the product.
        if (getProduct() != null) {
            template = template.replace("$product", escapeHtml(getProduct()));
        }
        template = template.replace("$msn", escapeHtml(getMsn()));
        template = template.replace("$mac", escapeHtml(getMac()));
        template = template.replace("$softwareVersion", escapeHtml(getSoftwareVersion()));
        template = template.replace("$deviceName", escapeHtml(getProduct()));
        // The cellular identifiers are inserted directly from the fields.
        template = template.replace("$imsi", escapeHtml(imsi));
        template = template.replace("$imei", escapeHtml(imei));
        template = template.replace("$pci", escapeHtml(pci));
        template = template.replace("$hostName", escapeHtml(hostName));
        // The operating mode follows isNatEnabled, so both DISABLED and ERROR display as "Bridge".
        template = template.replace("$mode", isNatEnabled() ? "Nat" : "Bridge");

        // An exact 0 is treated as a missing fix; for example latitude 0.0 prints "Not detected"
        // while 12.5 prints "12.5".
        if (getLatitude() != 0) {
            template = template.replace("$latitude", String.valueOf(getLatitude()));
        } else {
            template = template.replace("$latitude", "Not detected");
        }

        if (getLongitude() != 0) {
            template = template.replace("$longitude", String.valueOf(getLongitude()));
        } else {
            template = template.replace("$longitude", "Not detected");
        }

        // Completion time is formatted with the device's default locale date-time style.
        Date installCompletedDate = new Date(getCompletedTimeStamp());
        DateFormat installCDateFormat = DateFormat.getDateTimeInstance();
        template = template.replace("$installCompleteTime", installCDateFormat.format(installCompletedDate));

        // Duration is the difference in milliseconds formatted by DateUtils.diffMillisToHMS; for
        // example start 0 and end 3,723,000 is a span of 1 h 2 min 3 s.
        String installDuration = DateUtils.diffMillisToHMS(getCompletedTimeStamp() - getStartTimeStamp());
        template = template.replace("$installDuration", installDuration);

        StringBuilder apResultBuilder = new StringBuilder();
        // Loads the cnRanger scan rows belonging to this summary's row id.
        APcnRangerScanResultTable apcnRangerScanResult = new APcnRangerScanResultTable();
        List<APcnRangerScanModel> listApcnRangerScanModel =
                apcnRangerScanResult.getScansBySummary(getDbID(), "Tower");
        // Each scan adds one table row with tower, PCI, frequency and bandwidth cells; with no
        // scans the placeholder is cleared.
        if (listApcnRangerScanModel != null && listApcnRangerScanModel.size() > 0) {
            for (APcnRangerScanModel aPcnRangerScanModel : listApcnRangerScanModel) {
                apResultBuilder.append("<tr><td>").append(escapeHtml(aPcnRangerScanModel.getTower())).append("</td>");
                apResultBuilder.append("<td>").append(escapeHtml(aPcnRangerScanModel.getPci())).append("</td>");
                apResultBuilder.append("<td>").append(escapeHtml(aPcnRangerScanModel.getFrequency())).append("</td>");
                apResultBuilder.append("<td>").append(escapeHtml(aPcnRangerScanModel.getBandwidth())).append("</td>");

            }
            template = template.replace("$apResults", apResultBuilder.toString());
        } else {
            template = template.replace("$apResults", "");
        }

        return template;
    }

    /**
     * Builds the HTML summary for all non-cnRanger types from its own asset template, filling
     * placeholders section by section and reading link tests, scans and security and IP settings
     * from the database.
     */
    public String toHTMlFormat() throws IOException {
        // cnRanger summaries use a different template and field set, so they return early.
        if (smType == SMType.cnRanger) return getHtmlFormatOfCnRanger();
        final AssetManager manager = CambiumApplication.getAppContext().getAssets();
        // Same stream handling as the cnRanger version: open failures propagate, read failures are
        // rethrown, and the stream is always closed once open.
        InputStream in = manager.open("summary_template.html");

        String template = "";
        try {
            template = IOUtils.toString(in, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            in.close();
        }

        // Customer fields fall back to "Not Configured" when empty; other values are escaped.
        template = template.replace("$customerID", TextUtils.isEmpty(getCustomerId()) ? NOT_CONFIG : escapeHtml(getCustomerId()));

        if (TextUtils.isEmpty(getCustomerName())) {
            template = template.replace("$customerName", NOT_CONFIG);
        } else {
            template = template.replace("$customerName", escapeHtml(getCustomerName()));
        }

        if (TextUtils.isEmpty(getAddress())) {
            template = template.replace("$address", NOT_CONFIG);
        } else {
            template = template.replace("$address", escapeHtml(getAddress()));
        }

        if (TextUtils.isEmpty(getPhone())) {
            template = template.replace("$phone", NOT_CONFIG);
        } else {
            template = template.replace("$phone", escapeHtml(getPhone()));
        }
        // The installer section is removed when there is no server (type "3"), in demo mode, or
        // when there is no user id; otherwise a one-row table with the escaped user id is
        // inserted.
        if ("3".equals(getServerType())
                || "IsDemoMode".equals(getInstallerComment())
                || TextUtils.isEmpty(getUserID())) {
            template = template.replace("$installerInfo", "");
        } else {
            StringBuilder s = new StringBuilder();
            s.append("<tr><th colspan=2>Installer Info</th></tr>");
            s.append("<tr><td>cnMaestro Username:</td><td>");
            s.append(TextUtils.isEmpty(getUserID()) ? NOT_APPLICABLE : escapeHtml(userID));
            s.append("</td></tr>");
            template = template.replace("$installerInfo", s.toString());
        }


        // As in the cnRanger template, a null product leaves the $product placeholder unreplaced.
        if (getProduct() != null) {
            template = template.replace("$product", escapeHtml(getProduct()));
        }
        template = template.replace("$msn", escapeHtml(getMsn()));
        template = template.replace("$mac", escapeHtml(getMac()));
        template = template.replace("$softwareVersion", escapeHtml(getSoftwareVersion()));
        // The config status is inserted by its string form without escaping.
        template = template.replace("$status", getConfigStatus().toString());
        // An empty template name shows "N/A".
        template = template.replace("$template", TextUtils.isEmpty(configName) ? "N/A" : escapeHtml(configName));

        // No name shows a fixed "No External Antenna" text; a name containing the localized "other
        // antenna" text gets its gain appended, for example gain 14 gives "<name> (14 dBi gain)";
        // any other name is shown as is.
        String tmpAntennaName = getAntennaName();
        if (TextUtils.isEmpty(tmpAntennaName)) {
            template = template.replace("$externalAntenna", NO_EXT_ANTENNA);
        } else if (tmpAntennaName.contains(ResourceUtil.getString(R.string.other_antenna))) {
            StringBuilder sb = new StringBuilder();
            sb.append(escapeHtml(tmpAntennaName)).append(" (").append(getAntennaGain()).append(DBI_GAIN);
            template = template.replace("$externalAntenna", sb.toString());
        } else {
            template = template.replace("$externalAntenna", escapeHtml(tmpAntennaName));
        }
        // This template's device name is the SM name, while the cnRanger template uses the
        // product.
        template = template.replace("$deviceName", escapeHtml(getSmName()));

        // Coordinates of exactly 0 print "Not detected", as in the cnRanger template.
        if (getLatitude() != 0) {
            template = template.replace("$latitude", String.valueOf(getLatitude()));
        } else {
            template = template.replace("$latitude", "Not detected");
        }

        if (getLongitude() != 0) {
            template = template.replace("$longitude", String.valueOf(getLongitude()));
        } else {
            template = template.replace("$longitude", "Not detected");
        }

        // Completion time and duration are computed the same way as in the cnRanger template.
        Date installCompletedDate = new Date(getCompletedTimeStamp());
        DateFormat installCDateFormat = DateFormat.getDateTimeInstance();
        template = template.replace("$installCompleteTime", installCDateFormat.format(installCompletedDate));

        String installDuration = DateUtils.diffMillisToHMS(getCompletedTimeStamp() - getStartTimeStamp());
        template = template.replace("$installDuration", installDuration);

        //security config
        StringBuilder securityConfigBuilder = new StringBuilder();
        // Quick-align installs do not change security, so a localized "not changed" text is shown
        // and the detail rows are cleared.
        if (isQuickAlign()) {
            template = template.replace("$securityConfig", ResourceUtil.getString(R.string.not_changed_by_cnArcher))
                    .replace("$securityMode", "");
        } else {
            // Maps the stored code to an internal branch: "1" to PSK (1), "2" to AAA (0), "0" to
            // 2, anything else to -1; both 2 and -1 fall into the "None" branch below.
            int secType;
            switch (security) {
                case "1":
                    secType = 1;
                    break;
                case "2":
                    secType = 0;
                    break;
                case "0":
                    secType = 2;
                    break;
                default:
                    secType = -1;
                    break;
            }

            switch (secType) {
                case 0:
                    template = template.replace("$securityConfig", "AAA");
                    // AAA details come from the AAA row saved for this summary's row id; when
                    // there is none, only the mode "AAA" is shown and the detail placeholder
                    // becomes empty.
                    final AAAConfig aaaConfig = new AAATable().get("INSTALL_SUMMARY", getDbID());
                    if (aaaConfig != null) {
                        String identity = "";
                        // The user name is derived from the stored ESN by type: 1 turns dashes
                        // into colons ("0A-00-3E" becomes "0A:00:3E"), 2 drops them ("0A003E"), 3
                        // uses the configured user name, and other types show the ESN unchanged.
                        switch (aaaConfig.getAaaSecurityType()) {
                            case 1:
                                identity = getMac().replace("-", ":");
                                break;
                            case 2:
                                identity = getMac().replace("-", "");
                                break;
                            case 3:
                                identity = aaaConfig.getUsername();
                                break;
                            default:
                                identity = getMac();
                        }

                        securityConfigBuilder.append("<tr><td>User Name:</td><td>");
                        securityConfigBuilder.append(escapeHtml(identity));
                        securityConfigBuilder.append("</td></tr>");

                        String phase1 = "";
                        // Phase 1 code 1 is MSCHAPv2, 2 is PEAP, and any other code is TTLS.
                        switch (aaaConfig.getPhase1()) {
                            case 1:
                                phase1 = "eapMSChapV2";
                                break;
                            case 2:
                                phase1 = "eappeap";
                                break;
                            default:
                                phase1 = "eapttls";
                        }
                        securityConfigBuilder.append("<tr><td>Phase 1:</td><td>");
                        securityConfigBuilder.append(phase1);
                        securityConfigBuilder.append("</td></tr>");

                        // Phase 2 applies only when phase 1 is not the MSCHAPv2 code 1; code 1 is
                        // CHAP, 2 is MSCHAPv2, others PAP, and phase 1 code 1 leaves "Not
                        // Configured".
                        String phase2 = "Not Configured";
                        if (aaaConfig.getPhase1() != 1) {
                            switch (aaaConfig.getPhase2()) {
                                case 1:
                                    phase2 = "CHAP";
                                    break;
                                case 2:
                                    phase2 = "MSCHAPv2";
                                    break;
                                default:
                                    phase2 = "PAP";
                            }
                        }

                        securityConfigBuilder.append("<tr><td>Phase 2:</td><td>");
                        securityConfigBuilder.append(phase2);
                        securityConfigBuilder.append("</td></tr>");

                        // The identity row is added only when it differs from the default AAA
                        // identity.
                        if (!aaaConfig.getIdentity().equals(Constants.DefaultAAAValues.DEFAULT_IDENTITY)) {
                            securityConfigBuilder.append("<tr><td>Identity:</td><td>");
                            securityConfigBuilder.append(escapeHtml(aaaConfig.getIdentity()));
                            securityConfigBuilder.append("</td></tr>");
                        }
                        // Realm shows "Disabled" when off, "Enabled" when on with the default
                        // realm, and the escaped realm text when on with a custom one.
                        if (!aaaConfig.isRealmEnabled()) {
                            securityConfigBuilder.append("<tr><td>Realm:</td><td>");
                            securityConfigBuilder.append(DISABLED);
                            securityConfigBuilder.append("</td></tr>");
                        } else {
                            if (aaaConfig.getRealm().equals(Constants.DefaultAAAValues.DEFAULT_REALM)) {
                                securityConfigBuilder.append("<tr><td>Realm:</td><td>");
                                securityConfigBuilder.append(ENABLED);
                                securityConfigBuilder.append("</td></tr>");
                            } else {
                                securityConfigBuilder.append("<tr><td>Realm:</td><td>");
                                securityConfigBuilder.append(escapeHtml(aaaConfig.getRealm()));
                                securityConfigBuilder.append("</td></tr>");
                            }
                        }
                    }
                    template = template.replace("$securityMode", securityConfigBuilder.toString());
                    break;
                case 1:
                    template = template.replace("$securityConfig", "PSK");
                    // PSK details come from the PSK row saved for this summary's row id; without
                    // one, only the mode "PSK" appears.
                    PSKTable pskTable = new PSKTable();
                    final PSKConfig pskConfig = pskTable.get("INSTALL_SUMMARY", getDbID());
                    if (pskConfig != null) {
                        securityConfigBuilder.append("<tr><td>128-Bit Key:</td><td>");
                        // Only whether each key is custom (type 1) or default is shown, never the
                        // key text.
                        securityConfigBuilder.append(pskConfig.getPskType() == 1 ? CUSTOM : DEFAULT);
                        securityConfigBuilder.append("</td></tr>");
                        // The version is the second space-separated token of the software version,
                        // for example "SM 15.2.1" gives "15.2.1"; the 256-bit row is added only
                        // when that compares at or above 15.2.
                        try {
                            //Check Current Version
                            String CurrentVersion = getSoftwareVersion().split(" ")[1];
                            InstallerLog.i(TAG, "Current version: " + CurrentVersion);
                            if (new ComparableVersion(CurrentVersion).compareTo(new ComparableVersion("15.2")) >= 0) {
                                securityConfigBuilder.append("<tr><td>256-Bit Key:</td><td>");
                                securityConfigBuilder.append(pskConfig.getPskType256() == 1 ? CUSTOM : DEFAULT);

                                securityConfigBuilder.append("</td></tr>");
                            }
                        } catch (Exception e) {
                            // A missing token or null version throws inside the try; it is logged
                            // and only the 256-bit row is left out.
                            InstallerLog.e(TAG, e);
                        }
                    }
                    template = template.replace("$securityMode", securityConfigBuilder.toString());
                    break;
                // Codes "0" and unknown values both land here and show "None" with no detail rows.
                default:
                    template = template.replace("$securityConfig", "None").replace("$securityMode", "");
                    break;
            }
        }

        //link-test result
        StringBuilder linkTestResultBuilder = new StringBuilder();
        // Running row number for the link-test table, starting the first row at 1.
        int i = 0;
        LinkTestResultTable linkTestResultTable = new LinkTestResultTable();
        // Link tests are keyed by work order id, not by the summary row, and are requested with
        // the "TestTime" sort text; the cursor is closed by the helper.
        final List<LinkTestResultModel> testResultModels = DbUtil.getListAndCloseCursor(linkTestResultTable.query("WorkOrderID" +
                ARG, new String[]{String.valueOf(workOrderID)}, "TestTime"), linkTestResultTable);
        if (testResultModels != null && testResultModels.size() > 0) {

            for (LinkTestResultModel model : testResultModels) {
                String mode = "";
                // Test mode 3 is labeled Extrapolated; every other mode is labeled Bridging.
                if (3 == model.getTestMode()) {
                    mode = EXTRAPOLATED;
                } else {
                    mode = BRIDGING;
                }

                String downlinkModulation = "";
                String uplinkModulation = "";
                // An empty modulation shows "N/A"; ePMP shows it as an MCS index ("MCS 7") and
                // other types as a multiplier ("7X").
                if (TextUtils.isEmpty(model.getDownlinkModulation())) {
                    downlinkModulation = "N/A";
                } else {
                    downlinkModulation = smType == SMType.ePMP ? "MCS " + model.getDownlinkModulation() : model.getDownlinkModulation() + "X";
                }

                if (TextUtils.isEmpty(model.getUplinkModulation()))
                    uplinkModulation = "N/A";
                else
                    uplinkModulation = smType == SMType.ePMP ? "MCS " + model.getUplinkModulation() : model.getUplinkModulation() + "X";

                i++;
                linkTestResultBuilder.append("<tr><td>");
                linkTestResultBuilder.append(i);
                linkTestResultBuilder.append("</td>");
                linkTestResultBuilder.append("<td>");
                linkTestResultBuilder.append(mode);
                linkTestResultBuilder.append("</td>");
                linkTestResultBuilder.append("<td>");
                linkTestResultBuilder.append(escapeHtml(downlinkModulation));
                linkTestResultBuilder.append("</td>");
                linkTestResultBuilder.append("<td>");
                linkTestResultBuilder.append(escapeHtml(model.getDownlinkThroughput()));
                linkTestResultBuilder.append(MBPS);
                linkTestResultBuilder.append("</td>");
                linkTestResultBuilder.append("<td>");
                // The received-power and signal-ratio cells use the summary's own readings, so
                // every link-test row repeats the same values.
                linkTestResultBuilder.append(getCurrentDbm());
                linkTestResultBuilder.append("dBm");
                linkTestResultBuilder.append("</td>");
                linkTestResultBuilder.append("<td>");
                linkTestResultBuilder.append(getBestDbm());
                linkTestResultBuilder.append("dBm");
                linkTestResultBuilder.append("</td>");
                linkTestResultBuilder.append("<td>");
                linkTestResultBuilder.append(getSsr());
                linkTestResultBuilder.append("</td>");
                linkTestResultBuilder.append("<td>");
                linkTestResultBuilder.append(escapeHtml(uplinkModulation));
                linkTestResultBuilder.append("</td>");
                linkTestResultBuilder.append("<td>");
                linkTestResultBuilder.append(escapeHtml(model.getUplinkThroughput()));
                linkTestResultBuilder.append(MBPS);
                linkTestResultBuilder.append("</td>");
                linkTestResultBuilder.append("<td>");
                linkTestResultBuilder.append(escapeHtml(model.getTime()));
                linkTestResultBuilder.append("</td>");
                linkTestResultBuilder.append("</tr>");
            }
        }
        // With no link tests the placeholder becomes empty and the table has no rows.
        template = template.replace("$linkTestResult", linkTestResultBuilder.toString());

        // Registered AP values are inserted escaped, as stored by the updateInstallSummary
        // overloads.
        template = template.replace("$registeredAPMAC", escapeHtml(getRegisteredAPMac()));
        template = template.replace("$frequency", escapeHtml(getRegisteredAPFrequency()));
        template = template.replace("$channelBandwidth", escapeHtml(getRegisteredAPBandwidth()));


        //ap scan results
        StringBuilder apResultBuilder = new StringBuilder();
        // PMP scans come from the PMP scan table and show the AP MAC; all other types read the
        // ePMP table and show the BSSID.
        if (smType == SMType.PMP) {
            APScanResultTable apScanResultTable = new APScanResultTable();
            List<APScanResultModel> apScanResultModels = apScanResultTable.getScansBySummary(getDbID(), "TowerName");
            if (apScanResultModels != null && apScanResultModels.size() > 0) {
                for (APScanResultModel apScanResultModel : apScanResultModels) {
                    apResultBuilder.append("<tr><td>");
                    apResultBuilder.append(escapeHtml(apScanResultModel.getTowerName()));
                    apResultBuilder.append("</td>");
                    apResultBuilder.append("<td>");
                    apResultBuilder.append(escapeHtml(apScanResultModel.getApMacAddress()));
                    apResultBuilder.append("</td>");
                    apResultBuilder.append("<td>");
                    apResultBuilder.append(escapeHtml(apScanResultModel.getApFrequency()));
                    apResultBuilder.append("</td>");
                    apResultBuilder.append("<td>");
                    apResultBuilder.append(escapeHtml(apScanResultModel.getApBandwidth()));
                    apResultBuilder.append("</td>");
                }
                template = template.replace("$apResults", apResultBuilder.toString());
            } else {
                template = template.replace("$apResults", "");
            }
        } else {
            APePMPScanResultTable apePMPScanResultTable = new APePMPScanResultTable();
            List<APePMPScanModel> apePMPScanResultModels = apePMPScanResultTable
                    .getScansBySummary(getDbID(), "Tower");
            if (apePMPScanResultModels != null && apePMPScanResultModels.size() > 0) {
                for (APePMPScanModel apePMPScanModel : apePMPScanResultModels) {
                    apResultBuilder.append("<tr><td>");
                    apResultBuilder.append(escapeHtml(apePMPScanModel.getTower()));
                    apResultBuilder.append("</td>");
                    apResultBuilder.append("<td>");
                    apResultBuilder.append(escapeHtml(apePMPScanModel.getBSSID()));
                    apResultBuilder.append("</td>");
                    apResultBuilder.append("<td>");
                    apResultBuilder.append(escapeHtml(apePMPScanModel.getFrequency()));
                    // ePMP frequency and bandwidth are stored without units, so " MHz" is added
                    // here.
                    apResultBuilder.append(" MHz");
                    apResultBuilder.append("</td>");
                    apResultBuilder.append("<td>");
                    apResultBuilder.append(escapeHtml(apePMPScanModel.getBandwidth()));
                    apResultBuilder.append(" MHz");
                    apResultBuilder.append("</td>");

                }
                template = template.replace("$apResults", apResultBuilder.toString());
            } else {
                // An empty ePMP list leaves the builder empty, so the placeholder is cleared just
                // as in the PMP branch.
                template = template.replace("$apResults", apResultBuilder.toString());
            }
        }

        //nat
        String natEnabled = getNatEnabled().equals(NATStatus.ERROR) ? "read-error" :
                isNatEnabled() ? ENABLED : DISABLED;
        // ERROR shows "read-error"; otherwise the NAT row reads Enabled or Disabled.
        template = template.replace("$nat", natEnabled);

        //IP Setting
        StringBuilder ipSettingBuilder = new StringBuilder();
        // DHCP needs no details; Static and PPPoE load their settings by this summary's row id and
        // fill $ipConfig, clearing it when no row exists.
        switch (ipSetting) {
            case "DHCP":
                template = template.replace("$ipSetting", "DHCP")
                        .replace("$ipConfig", "");
                break;
            case "Static":
                template = template.replace("$ipSetting", "Static");
                final StaticIpConfig ipConfig = new InstallSummaryStaticIPConfigTable().get(dbID);
                if (ipConfig == null) {
                    template = template.replace("$ipConfig", "");
                } else {
                    ipSettingBuilder.append("<tr><td>IP Address:</td><td>");
                    ipSettingBuilder.append(escapeHtml(ipConfig.getIp()));
                    ipSettingBuilder.append("</td></tr>");
                    ipSettingBuilder.append("<tr><td>Subnet Mask:</td><td>");
                    ipSettingBuilder.append(escapeHtml(ipConfig.getSubnet()));
                    ipSettingBuilder.append("</td></tr>");
                    ipSettingBuilder.append("<tr><td>Gateway IP:</td><td>");
                    ipSettingBuilder.append(escapeHtml(ipConfig.getGateway()));
                    ipSettingBuilder.append("</td></tr>");
                    ipSettingBuilder.append("<tr><td>Preferred DNS IP:</td><td>");
                    ipSettingBuilder.append(escapeHtml(ipConfig.getPrefDns()));
                    ipSettingBuilder.append("</td></tr>");

                    template = template.replace("$ipConfig", ipSettingBuilder.toString());
                }
                break;
            case "PPPoE":
                template = template.replace("$ipSetting", "PPPoE");
                PPPoEConfig pppoeConfig = new InstallSummaryPPPoEConfigTable().get(dbID);
                if (pppoeConfig == null) {
                    template = template.replace("$ipConfig", "");
                } else {
                    ipSettingBuilder.append("<tr><td>PPPoE Service:</td><td>");
                    ipSettingBuilder.append(escapeHtml(pppoeConfig.getServiceName()));
                    ipSettingBuilder.append("</td></tr>");
                    ipSettingBuilder.append("<tr><td>PPPoE Server:</td><td>");
                    ipSettingBuilder.append(escapeHtml(pppoeConfig.getAccessConcentrator()));
                    ipSettingBuilder.append("</td></tr>");
                    ipSettingBuilder.append("<tr><td>PPPoE Auth:</td><td>");
                    ipSettingBuilder.append(escapeHtml(pppoeConfig.getAuthType()));
                    ipSettingBuilder.append("</td></tr>");
                    // The PPPoE user row is added only for "chap/pap" authentication with a
                    // non-empty user name.
                    if (pppoeConfig.getAuthType().equals("chap/pap") && !TextUtils.isEmpty(pppoeConfig.getUsername())) {
                        ipSettingBuilder.append("<tr><td>PPPoE User:</td><td>");
                        ipSettingBuilder.append(escapeHtml(pppoeConfig.getUsername()));
                        ipSettingBuilder.append("</td></tr>");
                    }
                    template = template.replace("$ipConfig", ipSettingBuilder.toString());
                }
                break;
            default:
                // An unrecognized setting shows "read-error" and leaves $ipConfig unreplaced.
                template = template.replace("$ipSetting", "read-error");
        }

        //vlan
        String managementVLAN = getManagementVLAN() == -1 ? "read-error" :
                isManagementVLANEnabled() ? getManagementVLAN() + "" : NOT_CONFIG;

        // Each VLAN shows "read-error" for -1, its number when enabled, and "Not Configured"
        // otherwise; for example PMP management VLAN 1 shows "Not Configured" and 20 shows "20".
        String userDataVLAN = getDataVLAN() == -1 ? "read-error" :
                isDataVLANEnabled() ? getDataVLAN() + "" : NOT_CONFIG;

        template = template.replace("$managementVLAN", managementVLAN).replace("$userDataVLAN", userDataVLAN);

//cnMaestro
        StringBuilder onBoardingStatusBuilder = new StringBuilder();
        // The server section is dropped with no server, in demo mode, or for quick-align installs.
        if ("3".equals(getServerType()) || "IsDemoMode".equals(getInstallerComment()) || isQuickAlign()) {
            template = template.replace("$cnMaestro", "");
        } else {
            // The section header is emitted together with the status row, so an empty status also
            // drops the header.
            if (!TextUtils.isEmpty(getOnBoardingStatus())) {
                onBoardingStatusBuilder.append("<tr><th colspan=2>cnMaestro</th></tr>");
                onBoardingStatusBuilder.append("<tr><td>Status:</td><td>");
                onBoardingStatusBuilder.append(escapeHtml(getOnBoardingStatus()));
                onBoardingStatusBuilder.append("</td></tr>");
            }
            if (!TextUtils.isEmpty(getInstallerComment())) {
                onBoardingStatusBuilder.append("<tr><td>Comments:</td><td>");
                onBoardingStatusBuilder.append(escapeHtml(getInstallerComment()));
                onBoardingStatusBuilder.append("</td></tr>");
            }
            // Upgrade and configuration rows are always written, using "N/A" when empty.
            if (!TextUtils.isEmpty(getSoftwareUpgrade())) {
                onBoardingStatusBuilder.append("<tr><td>Software Upgrade:</td><td>");
                onBoardingStatusBuilder.append(escapeHtml(getSoftwareUpgrade()));
                onBoardingStatusBuilder.append("</td></tr>");
            } else {
                onBoardingStatusBuilder.append("<tr><td>Software Upgrade:</td><td>");
                onBoardingStatusBuilder.append("N/A");
                onBoardingStatusBuilder.append("</td></tr>");
            }
            if (!TextUtils.isEmpty(getConfigurationUpgrade())) {
                onBoardingStatusBuilder.append("<tr><td>Configuration:</td><td>");
                onBoardingStatusBuilder.append(escapeHtml(getConfigurationUpgrade()));
                onBoardingStatusBuilder.append("</td></tr>");
            } else {
                onBoardingStatusBuilder.append("<tr><td>Configuration:</td><td>");
                onBoardingStatusBuilder.append("N/A");
                onBoardingStatusBuilder.append("</td></tr>");
            }
            // Onboarding details are trimmed of surrounding whitespace before escaping.
            if (!TextUtils.isEmpty(getOnBoardingDetails())) {
                onBoardingStatusBuilder.append("<tr><td>OnBoarding Details:</td><td>");
                onBoardingStatusBuilder.append(escapeHtml(getOnBoardingDetails().trim()));
                onBoardingStatusBuilder.append("</td></tr>");
            }
            template = template.replace("$cnMaestro", onBoardingStatusBuilder.toString());
        }

        return template;
    }

    /**
     * Builds the JSON summary with the same branching as the other renderings; Android's
     * JSONObject.put drops the key when the value is null, so null fields are simply absent.
     */
    public JSONObject toJSONFormat() throws JSONException, NullPointerException {
        final JSONObject jsonObject = new JSONObject();

        // The cnRanger layout has fixed "Not Configured" customer id and name and adds cellular
        // identifiers and cnRanger scans.
        if (smType == SMType.cnRanger) {
            jsonObject.put("Id", NOT_CONFIG);
            jsonObject.put("Name", NOT_CONFIG);

            String smName = !TextUtils.isEmpty(this.smName) ? this.smName : NOT_CONFIG;
            jsonObject.put("SM Name", smName);

            String product = !TextUtils.isEmpty(this.product) ? this.product : NOT_CONFIG;
            jsonObject.put("Product", product);

            String msn = !TextUtils.isEmpty(this.msn) ? this.msn : NOT_CONFIG;
            jsonObject.put("MSN", msn);
            // IMSI, IMEI, PCI, device name and host name are put without fallbacks, so null values
            // leave those keys out.
            jsonObject.put("IMSI", imsi);
            jsonObject.put("IMEI", imei);
            jsonObject.put("PCI", pci);
            jsonObject.put("Device Name", this.product);
            jsonObject.put("Host Name", hostName);

            String operatingMode = isNatEnabled() ? "Nat" : "Bridge";
            jsonObject.put("Operating Mode", operatingMode);

            // Only latitude is tested; a zero latitude marks both coordinates "Not Configured"
            // regardless of longitude.
            if (latitude == 0) {
                jsonObject.put("Latitude", NOT_CONFIG);
                jsonObject.put("Longitude", NOT_CONFIG);
            } else {
                jsonObject.put("Latitude", this.latitude); // Lat
                jsonObject.put("Longitude", this.longitude); // Long
            }
            // The scan array is added only when at least one cnRanger scan row exists for this
            // summary.
            APcnRangerScanResultTable aPcnRangerScanResultTable = new APcnRangerScanResultTable();
            List<APcnRangerScanModel> listAPcnRangerScanModel =
                    aPcnRangerScanResultTable.getScansBySummary(getDbID(), "Tower");
            if (listAPcnRangerScanModel != null && listAPcnRangerScanModel.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (APcnRangerScanModel aPcnRangerScanModel : listAPcnRangerScanModel) {
                    final JSONObject jsonAPcnRangerScan = new JSONObject();
                    jsonAPcnRangerScan.put("pci", aPcnRangerScanModel.getPci());
                    jsonAPcnRangerScan.put("AP Bandwidth", aPcnRangerScanModel.getBandwidth());
                    jsonAPcnRangerScan.put("AP Frequency", aPcnRangerScanModel.getFrequency());
                    // A scan is marked registered only when both its frequency and its PCI equal
                    // the summary's registered frequency and PCI; TextUtils.equals treats two
                    // nulls as equal.
                    boolean registeredAp =
                            TextUtils.equals(aPcnRangerScanModel.getFrequency(), getRegisteredAPFrequency()) &&
                                    TextUtils.equals(aPcnRangerScanModel.getPci(), getPci())
                                    ? true : false;
                    jsonAPcnRangerScan.put("isRegistered", registeredAp ? "Yes" : "No");

                    jsonArray.put(jsonAPcnRangerScan);
                }
                jsonObject.put("AP Scan Result", jsonArray);
            }

        } else {

            // Customer fields are written only for summaries tied to a work order, with "Not
            // Configured" for empty values.
            if (workOrderID > 0) {

                jsonObject.put("Type", "cnArcherWO"); // WO

                String customerId = !TextUtils.isEmpty(this.customerId) ? this.customerId
                        : "Not Configured";
                jsonObject.put("Id", customerId);

                String customerName = !TextUtils.isEmpty(this.customerName) ? this.customerName
                        : "Not Configured";
                jsonObject.put("Name", customerName); // Name

                String address = !TextUtils.isEmpty(this.address) ? this.address
                        : "Not Configured";
                jsonObject.put("Address", address); // Address

                String phone = !TextUtils.isEmpty(this.phone) ? this.phone : "Not Configured";
                jsonObject.put("Phone", phone); // Phone

            }

            // The user name is included whenever a server is set and demo mode is off, falling
            // back to "Not applicable" when empty, whereas the HTML drops the section in that
            // case.
            if (!"3".equals(getServerType())
                    && !"IsDemoMode".equals(getInstallerComment())) {

                String userID = !TextUtils.isEmpty(this.userID) ? this.userID
                        : NOT_APPLICABLE;
                jsonObject.put("cnMaestro Username", userID);
            }


            // Identity fields fall back to "Not Configured" when null or empty.
            String smName = !TextUtils.isEmpty(this.smName) ? this.smName
                    : NOT_CONFIG;
            jsonObject.put("SM Name", smName); // SM Name

            String product = !TextUtils.isEmpty(this.product) ? this.product : NOT_CONFIG;
            jsonObject.put("Product", product); // Product


            String msn = !TextUtils.isEmpty(this.msn) ? this.msn : NOT_CONFIG;
            jsonObject.put("MSN", msn); // MSN

            String mac = !TextUtils.isEmpty(this.mac) ? this.mac : NOT_CONFIG;
            jsonObject.put("MSN", msn); // MSN


            // The ESN key carries the mac field, which holds the device ESN.
            jsonObject.put("ESN", mac);

            // A null status is rendered as NO_CONFIG rather than failing on toString.
            ConfigStatus configStatus = this.configStatus == null ? ConfigStatus.NO_CONFIG : this.configStatus;
            jsonObject.put("Initial Config", configStatus.toString());

            String configName = !TextUtils.isEmpty(this.configName) ? this.configName : "N/A";
            jsonObject.put("Config Template", configName);

            String softwareVersion = !TextUtils.isEmpty(this.softwareVersion) ? this.softwareVersion
                    : NOT_CONFIG;
            jsonObject.put("Software Version", softwareVersion); // Software

            /* Antenna Name*/
            if (TextUtils.isEmpty(antennaName)) {
                jsonObject.put("External Antenna", NO_EXT_ANTENNA);
            } else if (antennaName.contains(ResourceUtil.getString(R.string.other_antenna))) {
                // Other-antenna names get the gain appended in the same format as the HTML, but
                // without escaping.
                StringBuilder sb = new StringBuilder();
                sb.append(antennaName).append(" (").append(getAntennaGain()).append(DBI_GAIN);
                jsonObject.put("External Antenna", sb.toString());
            } else {
                jsonObject.put("External Antenna", antennaName);
            }

            // Unlike the cnRanger branch, coordinates are written as raw numbers even when 0.
            jsonObject.put("Latitude", latitude);  // Lat
            jsonObject.put("Longitude", longitude); // Long
            // Timestamps are written as raw millisecond values, with the formatted duration beside
            // them.
            jsonObject.put("Start Timestamp", startTimeStamp);
            jsonObject.put("End Timestamp", completedTimeStamp);
            String installDuration = DateUtils.diffMillisToHMS(completedTimeStamp - startTimeStamp);
            jsonObject.put("Install duration", installDuration);

            // A null comment leaves this key out.
            jsonObject.put("Installer Comment", installerComment);

            //AP Scan Results
            if (smType == SMType.PMP) {
                // PMP scans form an array with a Yes/No registered flag, set when the scan's AP
                // MAC equals the registered AP MAC.
                APScanResultTable apScanResultTable = new APScanResultTable();
                List<APScanResultModel> apScanResultModels = apScanResultTable.getScansBySummary(getDbID(), "TowerName");
                if (apScanResultModels != null && apScanResultModels.size() > 0) {

                    JSONArray jsonArray = new JSONArray();

                    for (APScanResultModel apScanResultModel : apScanResultModels) {
                        final JSONObject jsonobject = new JSONObject();
                        jsonobject.put("AP MAC", apScanResultModel.getApMacAddress());
                        jsonobject.put("AP Bandwidth", apScanResultModel.getApBandwidth());
                        jsonobject.put("AP Frequency", apScanResultModel.getApFrequency());
                        boolean registeredAp =
                                TextUtils.equals(apScanResultModel.getApMacAddress(), getRegisteredAPMac()) ? true : false;
                        jsonobject.put("isRegistered", registeredAp ? "Yes" : "No");

                        jsonArray.put(jsonobject);

                    }
                    jsonObject.put("AP Scan Result", jsonArray);
                }
            }else {
                // For non-PMP types the ePMP scans form the array, with " MHz" units added and
                // registration matched by BSSID.
                APePMPScanResultTable apePMPScanResultTable = new APePMPScanResultTable();
                List<APePMPScanModel> apePMPScanResultModels = apePMPScanResultTable
                        .getScansBySummary(getDbID(), "Tower");

                JSONArray jsonArray = new JSONArray();

                for (APePMPScanModel apePMPScanModel : apePMPScanResultModels) {
                    final JSONObject jsonJContacts = new JSONObject();
                    jsonJContacts.put("AP MAC", apePMPScanModel.getBSSID());
                    jsonJContacts.put("AP Bandwidth", apePMPScanModel.getBandwidth() + " MHz");
                    jsonJContacts.put("AP Frequency", apePMPScanModel.getFrequency() + " MHz");
                    boolean registeredAp = TextUtils.equals(apePMPScanModel.getBSSID(), getRegisteredAPMac()) ?
                            true : false;
                    jsonJContacts.put("isRegistered", registeredAp ? "Yes" : "No");

                    jsonArray.put(jsonJContacts);

                }
                jsonObject.put("AP Scan Result", jsonArray);
            }

            // Link tests are read by work order id with the "TestTime desc " sort text, one JSON
            // object per test.
            LinkTestResultTable linkTestResultTable = new LinkTestResultTable();
            List<LinkTestResultModel> testResultModels = DbUtil.getListAndCloseCursor(linkTestResultTable.query("WorkOrderID = ? ",
                    new String[]{String.valueOf(workOrderID)}, "TestTime desc "),
                    linkTestResultTable);

            if (testResultModels != null && testResultModels.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (LinkTestResultModel model : testResultModels) {
                    final JSONObject jsonLinkTest = new JSONObject();
                    String linkTestMode = "";
                    // Mode 3 is Extrapolated, all others Bridging, as in the HTML.
                    if (3 == model.getTestMode())
                        linkTestMode = EXTRAPOLATED;
                    else
                        linkTestMode = BRIDGING;

                    jsonLinkTest.put("TIme", model.getTime());
                    jsonLinkTest.put("Link test mode", linkTestMode);
                    jsonLinkTest.put("Link test throughput down", model.getDownlinkThroughput() + MBPS);
                    jsonLinkTest.put("Link test modulation down", model.getDownlinkModulation() + " X");
                    jsonObject.put("Received Power", currentDbm + " dBm");
                    jsonObject.put("SSR", ssr);
                    jsonLinkTest.put("Link test throughput up", model.getUplinkThroughput() + MBPS);
                    jsonLinkTest.put("Link test modulation up", model.getUplinkModulation() + " X");
                    jsonArray.put(jsonLinkTest);
                }
                jsonObject.put("Link Test Result", jsonArray);
            }

            // ERROR becomes "read-error"; other states put the NATStatus value itself instead of
            // Enabled/Disabled text.
            final Object natStatus = getNatEnabled().equals(NATStatus.ERROR) ? "read-error" :
                    natEnabled;
            jsonObject.put("NAT", natStatus);

            // The raw IP setting text is written, and only Static and PPPoE add detail keys from
            // their tables.
            jsonObject.put("IP Setting", ipSetting);

            switch (ipSetting) {
                case "Static":
                    StaticIpConfig ipConfig = new InstallSummaryStaticIPConfigTable().get(dbID);
                    if (ipConfig != null) {
                        jsonObject.put("IP Address", ipConfig.getIp());
                        jsonObject.put("Subnet", ipConfig.getSubnet());
                        jsonObject.put("Gateway", ipConfig.getGateway());
                        jsonObject.put("DNS", ipConfig.getPrefDns());
                    }
                    break;
                case "PPPoE":
                    PPPoEConfig pppoeConfig = new InstallSummaryPPPoEConfigTable().get(dbID);
                    if (pppoeConfig != null) {
                        jsonObject.put("PPPoE Server", pppoeConfig.getAccessConcentrator());
                        jsonObject.put("PPPoE Service", pppoeConfig.getServiceName());
                        jsonObject.put("PPPoE Auth", pppoeConfig.getAuthType());
                        jsonObject.put("PPPoE User", pppoeConfig.getUsername());
                        jsonObject.put("PPPoE Password", pppoeConfig.getPassword());

                    }
                    break;
            }

            // VLAN text follows the same -1, enabled and not-configured rules as the HTML.
            final String managementVLAN = this.managementVLAN == -1 ? "read-error" :
                    isManagementVLANEnabled() ? this.managementVLAN + "" : NOT_CONFIG;
            jsonObject.put("Mgmt VLAN", managementVLAN);

            final String dataVLAN = this.dataVLAN == -1 ? "read-error" :
                    isDataVLANEnabled() ? this.dataVLAN + "" : NOT_CONFIG;
            jsonObject.put("Data VLAN", dataVLAN);

            // Quick-align installs report the localized "not changed" text instead of security
            // details.
            if (isQuickAlign()) {
                jsonObject.put("Security", ResourceUtil.getString(R.string.not_changed_by_cnArcher));
            } else {
                // Here only "1" maps to PSK and "2" to AAA; "0" and other codes fall to the
                // default and report "none".
                int secType;
                switch (security) {
                    case "1":
                        secType = 1;
                        break;
                    case "2":
                        secType = 0;
                        break;
                    default:
                        secType = -1;
                        break;
                }

                switch (secType) {
                    case 0:
                        // The AAA row is loaded by this summary's row id; the mode key is set
                        // before the null check, so it is present even without details.
                        AAAConfig aaaConfig = new AAATable().get("INSTALL_SUMMARY", getDbID());
                        jsonObject.put("Security", "AAA");
                        if (aaaConfig != null) {
                            String identity = "";
                            switch (aaaConfig.getAaaSecurityType()) {
                                case 1:
                                    // User name derivation matches the HTML: colons, no
                                    // separators, the configured name, or the raw ESN, by security
                                    // type.
                                    identity = getMac().replace("-", ":");
                                    break;
                                case 2:
                                    identity = getMac().replace("-", "");
                                    break;
                                case 3:
                                    identity = aaaConfig.getUsername();
                                    break;
                                default:
                                    identity = getMac();
                            }
                            String password = aaaConfig.getPassword();

                            jsonObject.put("AAA User", identity);
                            jsonObject.put("AAA Password", password);

                            // Phase 1 and phase 2 use the same code tables as the HTML, with phase
                            // 2 left "Not Configured" when phase 1 is code 1.
                            String phase1 = "";
                            switch (aaaConfig.getPhase1()) {
                                case 1:
                                    phase1 = "eapMSChapV2";
                                    break;
                                case 2:
                                    phase1 = "eappeap";
                                    break;
                                default:
                                    phase1 = "eapttls";
                            }

                            jsonObject.put("Phase 1", phase1);
                            String phase2 = NOT_CONFIG;
                            if (aaaConfig.getPhase1() != 1) {
                                switch (aaaConfig.getPhase2()) {
                                    case 1:
                                        phase2 = "CHAP";
                                        break;
                                    case 2:
                                        phase2 = "MSCHAPv2";
                                        break;
                                    default:
                                        phase2 = "PAP";
                                }
                            }

                            jsonObject.put("Phase 2", phase2);

                            // Identity and realm keys follow the same default-value rules as the
                            // HTML rows.
                            if (!aaaConfig.getIdentity().equals(Constants.DefaultAAAValues.DEFAULT_IDENTITY)) {
                                jsonObject.put("Identity", aaaConfig.getIdentity());
                            }

                            if (!aaaConfig.isRealmEnabled()) {
                                jsonObject.put("Realm", DISABLED);
                            } else {
                                if (aaaConfig.getRealm().equals(Constants.DefaultAAAValues.DEFAULT_REALM)) {
                                    jsonObject.put("Realm", ENABLED);
                                } else {
                                    jsonObject.put("Realm", aaaConfig.getRealm());
                                }
                            }

                        }
                        break;
                    case 1:
                        // The PSK row is loaded by this summary's row id; unlike the HTML and text
                        // forms, the key values are written out.
                        PSKTable pskTable = new PSKTable();
                        PSKConfig pskConfig = pskTable.get("INSTALL_SUMMARY", getDbID());
                        jsonObject.put("Security", "PSK");
                        if (pskConfig != null) {
                            jsonObject.put("PSK", pskConfig.getKey());
                            // The 256-bit key is added only for software versions at or above
                            // 15.2, read from the second space-separated token; parse failures
                            // just leave it out.
                            try {
                                //Check Current Version
                                String CurrentVersion = getSoftwareVersion().split(" ")[1];
                                if (new ComparableVersion(CurrentVersion).compareTo(new ComparableVersion("15.2")) >= 0) {
                                    jsonObject.put("PSK 256", pskConfig.getKey256());
                                }
                            } catch (Exception e) {
                                //Just catch if any exception for the PSK 256
                            }
                        }
                        break;
                    default:
                        jsonObject.put("Security", "none");
                }
            }

            // Server results are included unless the install is quick-align; null values drop
            // their keys.
            if (!isQuickAlign()) {
                jsonObject.put("cnMaestro Status", onBoardingStatus);
                jsonObject.put("cnMaestro Software Upgrade", softwareUpgrade);
                jsonObject.put("cnMaestro Configuration Upgrade", configurationUpgrade);
                jsonObject.put("cnMaestro Onboarding Details", onBoardingDetails);
            }

        }

        return jsonObject;
    }

    /**
     * Builds a plain-text summary of "Label : value" lines, branching on smType like the other
     * renderings; null fields without a fallback print as "null" through StringBuilder.append.
     */
    public String toReadableFormat() {

        StringBuilder readableString = new StringBuilder();

        // cnRanger gets a short identity, mode and location block with no scan, security or
        // network sections.
        if (smType == SMType.cnRanger) {
            readableString.append("SM Name").append(" : ").append(this.smName).append("\n");
            readableString.append("Product").append(" : ").append(this.product).append("\n");
            readableString.append("MSN").append(" : ").append(this.msn).append("\n");
            readableString.append("IMSI").append(" : ").append(this.imsi).append("\n");
            readableString.append("IMEI").append(" : ").append(this.imei).append("\n");
            readableString.append("PCI").append(" : ").append(this.pci).append("\n");
            readableString.append("Device Name").append(" : ").append(this.product).append("\n");
            readableString.append("Host Name").append(" : ").append(this.hostName).append("\n");
            String operatingMode = isNatEnabled() ? "Nat" : "Bridge";
            readableString.append("Operating mode").append(" : ").append(operatingMode).append("\n");
            // A zero latitude marks both coordinates "Not Configured", as in the JSON.
            if (latitude == 0) {
                readableString.append("Latitude").append(" : ").append(NOT_CONFIG).append("\n");
                readableString.append("Longitude").append(" : ").append(NOT_CONFIG).append("\n");
            } else {
                readableString.append("Latitude").append(" : ").append(latitude).append("\n");
                readableString.append("Longitude").append(" : ").append(longitude).append("\n");
            }
        } else {
            // Customer lines appear only for summaries tied to a work order.
            if (workOrderID > 0) {
                readableString.append("Type").append(" : ").append("cnArcherWO").append("\n");

                // Only null falls back to "Not Configured" here; an empty string prints as an
                // empty value, unlike the JSON, which also treats empty as missing.
                String customerId = this.customerId == null ? NOT_CONFIG : this.customerId;
                readableString.append("Id").append(" : ").append(customerId).append("\n");

                String customerName = this.customerName == null ? NOT_CONFIG : this.customerName;
                readableString.append("Name").append(" : ").append(customerName).append("\n");

                String address = this.address == null ? NOT_CONFIG : this.address;
                readableString.append("Address").append(" : ").append(address).append("\n");

                String phone = this.phone == null ? NOT_CONFIG : this.phone;
                readableString.append("Phone").append(" : ").append(phone).append("\n");
            }
            // The user name line appears only with a server, outside demo mode, and with a
            // non-empty user id.
            if (!"3".equals(getServerType())
                    && !"IsDemoMode".equals(getInstallerComment())
                    && !TextUtils.isEmpty(getUserID())) {
                readableString.append("cnMaestro Username").append(" : ").append(userID).append("\n");
            }
            readableString.append("SM Name").append(" : ").append(this.smName).append("\n");
            readableString.append("Product").append(" : ").append(this.product).append("\n");
            readableString.append("MSN").append(" : ").append(this.msn).append("\n");
            readableString.append("ESN").append(" : ").append(this.mac).append("\n");
            readableString.append("Software Version").append(" : ").append(this.softwareVersion).append("\n");
            // The config status prints through its toString, or "null" when unset.
            readableString.append("Initial Config").append(" : ").append(this.configStatus).append("\n");
            readableString.append("Config Template").append(" : ").append(TextUtils.isEmpty(configName) ? "N/A" : configName).append("\n");
            //Antenna Name
            readableString.append("External Antenna").append(" : ");
            // Antenna text follows the same three cases as the other renderings: none, other with
            // gain, or the plain name.
            if (TextUtils.isEmpty(antennaName)) {
                readableString.append(NO_EXT_ANTENNA).append("\n");
            } else if (antennaName.contains(ResourceUtil.getString(R.string.other_antenna))) {
                readableString.append(antennaName).append(" (").append(antennaGain)
                        .append(DBI_GAIN).append("\n");
            } else {
                readableString.append(antennaName).append("\n");
            }
            // Coordinates print as raw numbers, and the timestamps are formatted with the default
            // locale date-time style.
            readableString.append("Latitude").append(" : ").append(latitude).append("\n"); // Lat
            readableString.append("Longitude").append(" : ").append(longitude).append("\n"); // Long
            String startTime = DateFormat.getDateTimeInstance().format(new Date(startTimeStamp));
            readableString.append("Start Timestamp").append(" : ").append(startTime).append("\n");
            String endTime = DateFormat.getDateTimeInstance().format(new Date(completedTimeStamp));
            readableString.append("End Timestamp").append(" : ").append(endTime).append("\n");
            String installDuration = DateUtils.diffMillisToHMS(completedTimeStamp - startTimeStamp);
            readableString.append("Install duration").append(" : ").append(installDuration).append("\n");
            // The comment line is left out when the comment is empty.
            if (!TextUtils.isEmpty(installerComment)) {
                readableString.append("Installer Comment").append(" : ").append(installerComment).append("\n");
            }
            //security
            if (isQuickAlign()) {
                // Quick-align installs report the localized "not changed" text.
                readableString.append("Security").append(" : ").append(ResourceUtil.getString(R.string.not_changed_by_cnArcher)).append("\n");
            } else {
                // Same code mapping as the JSON: "1" is PSK, "2" is AAA, and everything else
                // reports "None".
                int secType;
                switch (security) {
                    case "1":
                        secType = 1;
                        break;
                    case "2":
                        secType = 0;
                        break;
                    default:
                        secType = -1;
                        break;
                }
                switch (secType) {
                    case 0:
                        // AAA lines use the same user-name, phase and realm rules as the HTML and
                        // JSON, loaded by this summary's row id.
                        AAAConfig aaaConfig = new AAATable().get("INSTALL_SUMMARY", getDbID());
                        readableString.append("Security").append(" : ").append("AAA").append("\n");
                        if (aaaConfig != null) {
                            String identity = "";
                            switch (aaaConfig.getAaaSecurityType()) {
                                case 1:
                                    identity = getMac().replace("-", ":");
                                    break;
                                case 2:
                                    identity = getMac().replace("-", "");
                                    break;
                                case 3:
                                    identity = aaaConfig.getUsername();
                                    break;
                                default:
                                    identity = getMac();
                            }
                            readableString.append("AAA User").append(" : ").append(identity).append("\n");
                            String phase1 = "";
                            switch (aaaConfig.getPhase1()) {
                                case 1:
                                    phase1 = "eapMSChapV2";
                                    break;
                                case 2:
                                    phase1 = "eappeap";
                                    break;
                                default:
                                    phase1 = "eapttls";
                            }
                            readableString.append("Phase 1").append(" : ").append(phase1).append("\n");
                            String phase2 = NOT_CONFIG;
                            if (aaaConfig.getPhase1() != 1) {
                                switch (aaaConfig.getPhase2()) {
                                    case 1:
                                        phase2 = "CHAP";
                                        break;
                                    case 2:
                                        phase2 = "MSCHAPv2";
                                        break;
                                    default:
                                        phase2 = "PAP";
                                }
                            }
                            readableString.append("Phase 2").append(" : ").append(phase2).append("\n");
                            if (!aaaConfig.getIdentity().equals(Constants.DefaultAAAValues.DEFAULT_IDENTITY)) {
                                readableString.append("Identity").append(" : ").append(aaaConfig.getIdentity()).append("\n");
                            }
                            if (!aaaConfig.isRealmEnabled()) {
                                readableString.append("Realm").append(" : ").append(DISABLED).append("\n");
                            } else {
                                if (aaaConfig.getRealm().equals(Constants.DefaultAAAValues.DEFAULT_REALM)) {
                                    readableString.append("Realm").append(" : ").append(ENABLED).append("\n");
                                } else {
                                    readableString.append("Realm").append(" : ").append(aaaConfig.getRealm()).append("\n");
                                }
                            }
                        }
                        break;
                    case 1:
                        // Only whether each PSK is custom or default is printed; the 256-bit line
                        // needs version 15.2 or later and is silently skipped on a parse failure.
                        PSKTable pskTable = new PSKTable();
                        PSKConfig pskConfig = pskTable.get("INSTALL_SUMMARY", getDbID());
                        readableString.append("Security").append(" : ").append("PSK").append("\n");
                        if (pskConfig != null) {
                            readableString.append("128-Bit Key").append(" : ").append(pskConfig.getPskType() == 1 ? CUSTOM : DEFAULT).append("\n");
                            try {
                                //Check Current Version
                                String CurrentVersion = getSoftwareVersion().split(" ")[1];
                                if (new ComparableVersion(CurrentVersion).compareTo(new ComparableVersion("15.2")) >= 0) {
                                    readableString.append("256-Bit Key").append(" : ").append(pskConfig.getPskType256() == 1 ? CUSTOM : DEFAULT).append("\n");
                                }
                            } catch (Exception e) {
                                //Just catch if any exception for the PSK 256
                            }
                        }
                        break;
                    // Codes other than "1" and "2" print "None".
                    default:
                        readableString.append("Security").append(" : ").append("None").append("\n");

                }
            }
            //link-test result
            String downlinkModulation = "";
            String uplinkModulation = "";
            LinkTestResultTable linkTestResultTable = new LinkTestResultTable();
            // Link tests are read by work order id with the "TestTime desc " sort text, and only
            // the first row returned is reported.
            List<LinkTestResultModel> testResultModels = DbUtil.getListAndCloseCursor(linkTestResultTable.query("WorkOrderID = ? ",
                    new String[]{String.valueOf(workOrderID)}, "TestTime desc "),
                    linkTestResultTable);
            // One block per summary: mode, throughput and modulation from that test, then the
            // summary's own power and ratio readings.
            if (testResultModels.size() > 0) {
                LinkTestResultModel model = testResultModels.get(0);
                if (3 == model.getTestMode()) {
                    readableString.append("Link test mode").append(" : ").append(EXTRAPOLATED).append("\n");
                } else {
                    readableString.append("Link test mode").append(" : ").append(BRIDGING).append("\n");
                }
                readableString.append("Link test throughput down").append(" : ").append(model.getDownlinkThroughput() + MBPS).append("\n");
                if (TextUtils.isEmpty(model.getDownlinkModulation()))
                    downlinkModulation = "N/A";
                else
                    downlinkModulation = smType == SMType.ePMP ? "MCS " + model.getDownlinkModulation() : model.getDownlinkModulation() + "X";
                if (TextUtils.isEmpty(model.getUplinkModulation()))
                    uplinkModulation = "N/A";
                else
                    uplinkModulation = smType == SMType.ePMP ? "MCS " + model.getUplinkModulation() : model.getUplinkModulation() + "X";
                readableString.append("Link test modulation down").append(" : ").append(downlinkModulation).append("\n");
                readableString.append("Link test throughput up").append(" : ").append(model.getUplinkThroughput() + MBPS).append("\n");
                readableString.append("Link test modulation up").append(" : ").append(uplinkModulation).append("\n");
                readableString.append("Received Power").append(" : ").append(currentDbm + " dBm").append("\n");
                // A best power of exactly 0 prints "N/A"; for example -62.0 prints "-62.0 dBm".
                readableString.append("Best Received Power").append(" : ").append(bestDbm != 0 ? bestDbm + " dBm" : "N/A").append("\n");
                readableString.append("SSR").append(" : ").append(ssr).append("\n");
            }
            //ap scan results
            readableString.append("AP MAC").append(" : ").append(registeredAPMac).append("\n");
            // The registered AP values print as stored, "null" when never set.
            readableString.append("AP Bandwidth").append(" : ").append(registeredAPBandwidth).append("\n");
            readableString.append("AP Frequency").append(" : ").append(registeredAPFrequency).append("\n");
            //nat
            String natEnabled = getNatEnabled().equals(NATStatus.ERROR) ? "read-error" :
                    isNatEnabled() ? ENABLED : DISABLED;
            // NAT uses the same read-error, Enabled and Disabled text as the HTML.
            readableString.append("NAT").append(" : ").append(natEnabled).append("\n");

            //IP Setting
            readableString.append("IP Setting").append(" : ").append(ipSetting).append("\n");

            // Static and PPPoE add their settings when a row exists for this summary's row id;
            // DHCP and other values add nothing after the setting line.
            switch (ipSetting) {
                case "Static":
                    StaticIpConfig ipConfig = new InstallSummaryStaticIPConfigTable().get(dbID);
                    if (ipConfig != null) {
                        readableString.append("IP Address").append(" : ").append(ipConfig.getIp()).append("\n");
                        readableString.append("Subnet").append(" : ").append(ipConfig.getSubnet()).append("\n");
                        readableString.append("Gateway").append(" : ").append(ipConfig.getGateway()).append("\n");
                        readableString.append("DNS").append(" : ").append(ipConfig.getPrefDns()).append("\n");
                    }
                    break;
                case "PPPoE":
                    PPPoEConfig pppoeConfig = new InstallSummaryPPPoEConfigTable().get(dbID);
                    if (pppoeConfig != null) {
                        readableString.append("PPPoE Server").append(" : ").append(pppoeConfig.getAccessConcentrator()).append("\n");
                        readableString.append("PPPoE Service").append(" : ").append(pppoeConfig.getServiceName()).append("\n");
                        readableString.append("PPPoE Auth").append(" : ").append(pppoeConfig.getAuthType()).append("\n");
                        readableString.append("PPPoE User").append(" : ").append(pppoeConfig.getUsername()).append("\n");
                        readableString.append("PPPoE Password").append(" : ").append(pppoeConfig.getPassword()).append("\n");
                    }
                    break;
            }

            //vlan
            String managementVLAN = getManagementVLAN() == -1 ? "read-error" :
                    isManagementVLANEnabled() ? getManagementVLAN() + "" : NOT_CONFIG;

            String userDataVLAN = getDataVLAN() == -1 ? "read-error" :
                    isDataVLANEnabled() ? getDataVLAN() + "" : NOT_CONFIG;

            // VLAN lines use the same -1, enabled and not-configured rules as the other
            // renderings.
            readableString.append("Mgmt VLAN").append(" : ").append(managementVLAN).append("\n");
            readableString.append("Data VLAN").append(" : ").append(userDataVLAN).append("\n");

            //cnMaestro
            if (!isQuickAlign()) {
                // Each server result line is printed only when non-empty, and none are printed for
                // quick-align installs.
                if (!TextUtils.isEmpty(onBoardingStatus))
                    readableString.append("cnMaestro Status").append(" : ").append(onBoardingStatus).append("\n");
                if (!TextUtils.isEmpty(softwareUpgrade))
                    readableString.append("cnMaestro Software Upgrade").append(" : ").append(softwareUpgrade).append("\n");
                if (!TextUtils.isEmpty(configurationUpgrade))
                    readableString.append("cnMaestro Configuration Upgrade").append(" : ").append(configurationUpgrade).append("\n");
                if (!TextUtils.isEmpty(onBoardingDetails))
                    readableString.append("cnMaestro Onboarding Details").append(" : ").append(onBoardingDetails).append("\n");
            }
        }
        // Every line, including the last, ends with a newline.
        return readableString.toString();
    }

    /**
     * Builds a new manual work order from this summary, using the ESN as customer id and the SM
     * name as both customer and SM name, and copying network, security and timing fields.
     */
    public WorkOrder toWorkOrder() {
        WorkOrder workOrder = new WorkOrder();
        workOrder.setCustomerId(getMac());
        workOrder.setCustomerName(getSmName());
        // Mode is fixed to "MANUAL" whatever mode this summary has.
        workOrder.setMode("MANUAL");
        workOrder.setSmName(getSmName());
        workOrder.setNatEnabled(isNatEnabled());
        workOrder.setIpSetting(getIpSetting());
        workOrder.setManagementVLAN(getManagementVLAN());
        workOrder.setDataVLAN(getDataVLAN());
        workOrder.setSecurity(getSecurity());
        workOrder.setStartTimeStamp(getStartTimeStamp());
        workOrder.setCompletedTimeStamp(getCompletedTimeStamp());
        workOrder.setCompleted(isCompleted());
        return workOrder;
    }

    /**
     * Sets blank strings and zero readings on fields the database row needs, giving a new summary
     * defined values before it is first saved.
     */
    public void initDBRequired() {
        setMsn("");
        setMac("");
        setSoftwareVersion("");
        setRegisteredAPMac("");
        setRegisteredAPBandwidth("");
        setRegisteredAPFrequency("");
        setCurrentDbm(0);
        setBestDbm(0);
        setSsr(0);
        setSmName("");
    }

    /**
     * Records the registered ePMP AP from a scan, adding units that the ePMP scan model does not
     * carry.
     */
    public void updateInstallSummary(APePMPScanModel apeMPScanModel) {
        setRegisteredAPMac(apeMPScanModel.getBSSID());
        // The bandwidth is mapped by EPMPUtils and a space is put before "MHz", so a mapped
        // "20MHz" is stored as "20 MHz".
        setRegisteredAPBandwidth(EPMPUtils.getBandwidth(apeMPScanModel.getBandwidth())
                .replaceAll("MHz", " MHz"));
        // Frequency is stored with " MHz" appended to the raw scan value.
        setRegisteredAPFrequency(apeMPScanModel.getFrequency() + " MHz");
    }

    /**
     * Whether the mode matches the second entry of the work order modes array.
     *
     * @return false when mode is null or does not match.
     */
    public boolean isAutomated() {
        // Looks up the second mode from the app's resources on each call and compares it without
        // regard to case.
        String auto = CambiumApplication.getAppContext().getResources().getStringArray(R.array.work_order_modes)[1];
        return mode != null && mode.equalsIgnoreCase(auto);
    }

    /**
     * Compares the mode, without regard to case, against the first entry of the work order modes
     * array; unlike isAutomated it has no null check on mode.
     */
    public boolean isEditable() {
        String editable = CambiumApplication.getAppContext().getResources().getStringArray(R.array.work_order_modes)[0];
        return mode.equalsIgnoreCase(editable);
    }

    /**
     * Derives a server kind code: an empty or null URL gives "3" (none), a URL containing the
     * fixed cloud host name gives "1", and any other URL gives "2" (on-premises).
     */
    public String getServerType() {
        if (TextUtils.isEmpty(serverURL)) {
            return "3";
        } else if(serverURL.contains("cloud.dallator.com")) {
            return "1";
        } else {
            return "2";
        }
    }

    /**
     * Maps the server code to a display label, with "No cnMaestro" as the fallback for unlisted
     * codes.
     */
    public String getServerTypeString() {
        switch (getServerType()) {
            case "3":
                return "No cnMaestro";
            case "1":
                return "Cloud";
            case "2":
                return "OnPremises";
        }
        return "No cnMaestro";
    }

    /**
     * Exact, case-sensitive match on "QUICK_ALIGN"; quick-align installs skip security and server
     * sections in every non-cnRanger rendering.
     */
    public boolean isQuickAlign(){
        return "QUICK_ALIGN".equals(getMode());
    }
}
