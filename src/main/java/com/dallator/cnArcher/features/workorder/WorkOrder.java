/*
 * Holds one installer work order: customer details, product and mode, VLAN, IP and security
 * settings, location and completion times, and optional static IP, PPPoE, PSK and AAA settings
 * objects. Orders are built from a JSON record by createFromJSON and passed between Android
 * components as a Parcel. cloneInDB duplicates a stored order: the copy constructor gives it a new
 * "Copy of" title, and then the order and its settings rows are inserted through the table
 * classes. The string fields security ("0", "1", "2") and ipSetting ("DHCP", "Static", "PPPoE")
 * decide which settings objects createFromJSON builds and which rows cloneInDB copies. The parcel
 * constructor and writeToParcel must handle the fields in the same order.
 */
package com.dallator.cnArcher.features.workorder;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.db.model.BaseModel;
import com.dallator.cnArcher.database.AAATable;
import com.dallator.cnArcher.database.PPPoEConfigTable;
import com.dallator.cnArcher.database.PSKTable;
import com.dallator.cnArcher.database.StaticConfigTable;
import com.dallator.cnArcher.database.WorkOrderTable;
import com.dallator.cnArcher.model.AAAConfig;
import com.dallator.cnArcher.model.PSKConfig;
import com.dallator.cnArcher.model.SMType;
import com.dallator.cnArcher.utils.Constants;
import com.dallator.cnArcher.utils.InstallerLog;
import com.dallator.cnArcher.utils.Utility;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The BaseModel part is always written and read first, through super.writeToParcel and super(in),
 * so its data comes before this class's fields in every parcel.
 */
public class WorkOrder extends BaseModel implements Comparator {

    private static final String TAG = WorkOrder.class.getSimpleName();

    /**
     * Prefix for the title of a copied task, e.g. "Copy of Customer (4)".
     * The trailing number is incremented so that each copy gets a unique title.
     */
    private static final String COPY_OF = "Copy of ";


    private static final String DEFAULT_PSK_KEY = "Default";

    /**
     * Variables
     **/
    private String type;
    /**
     * Used as the task title; the copy constructor builds the "Copy of" title from it and calls
     * startsWith on it, so it must not be null there.
     */
    private String customerId;
    private String customerName;
    private String phone;
    private String address;
    private String product;
    /**
     * createFromJSON defaults it to "EDITABLE"; isAutomated compares it, ignoring case, with the
     * second work_order_modes entry.
     */
    private String mode;
    private String smName;
    private boolean natEnabled = false;
    /**
     * When built by createFromJSON this holds exactly one of "DHCP", "Static" or "PPPoE";
     * cloneInDB uses it to choose which IP settings row to copy.
     */
    private String ipSetting = "DHCP";
    /**
     * Which value means off depends on product; see isManagementVLANEnabled, where 1 is off for
     * non-ePMP products and 0 is off for ePMP.
     */
    private int managementVLAN = 1;
    private int dataVLAN = 1;
    /**
     * "0" means none, "1" PSK and "2" AAA, as set by createFromJSON and read by cloneInDB to
     * choose the security row to copy.
     */
    private String security = "0";
    private double latitude;
    private double longitude;
    private boolean completed = false;
    private long startTimeStamp;
    private long completedTimeStamp;
    private float distance;
    private int smHeight;
    private int colorCode;
    private String epmpApSsid;
    private String stagingConfig;
    private String comments;
    private String firmware;
    private String template;
    /**
     * Maps template variable names to values. It stays null when createFromJSON finds no var1 key,
     * so callers of getTemplateVariables must allow null; after a parcel round trip it is never
     * null, because reading falls back to an empty object.
     */
    private JSONObject templateVariables;
    /**
     * Used for scanning
     */
    private StaticIpConfig staticIpConfig;
    private PPPoEConfig ppPoEConfig;
    private PSKConfig pskConfig;
    private AAAConfig aaaConfig;


    /**
     * Leaves every field at its declared default: DHCP, both VLANs 1, security "0", not completed.
     */
    public WorkOrder() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Any new field must go in
     * the same position in both methods, or every later field is read from the wrong bytes.
     */
    private WorkOrder(Parcel in) {
        super(in);
        customerId = in.readString();
        customerName = in.readString();
        phone = in.readString();
        address = in.readString();
        product = in.readString();
        mode = in.readString();
        smName = in.readString();
        smHeight = in.readInt();
        ipSetting = in.readString();
        managementVLAN = in.readInt();
        dataVLAN = in.readInt();
        security = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        startTimeStamp = in.readLong();
        completedTimeStamp = in.readLong();
        distance = in.readFloat();
        comments = in.readString();
        firmware = in.readString();
        template = in.readString();
        try {
            // A bad or null string from the parcel falls back to an empty object instead of
            // failing the whole read.
            templateVariables = new JSONObject(in.readString());
        } catch (Exception x) {
            templateVariables = new JSONObject();
        }
        // The two flags travel as one boolean array of length two: index 0 is NAT, index 1 is
        // completed.
        boolean[] booleans = new boolean[2];
        in.readBooleanArray(booleans);
        natEnabled = booleans[0];
        completed = booleans[1];
        // Each nested settings object may have been written as null and then comes back as null;
        // the class loader of each type is needed to rebuild it.
        staticIpConfig = in.readParcelable(StaticIpConfig.class.getClassLoader());
        ppPoEConfig = in.readParcelable(PPPoEConfig.class.getClassLoader());
        pskConfig = in.readParcelable(PSKConfig.class.getClassLoader());
        aaaConfig = in.readParcelable(AAAConfig.class.getClassLoader());
        colorCode = in.readInt();
        epmpApSsid = in.readString();
        stagingConfig = in.readString();
    }

    /**
     * Builds a copy with a fresh title. For "Copy of Customer (4)" the prefix is cut, then
     * everything from the last "(" is dropped and trimmed, giving base title "Customer". Location,
     * timestamps, completion, distance, type, database id and the four settings objects are not
     * copied.
     */
    public WorkOrder(WorkOrder workOrder) {
        String baseTaskTitle = workOrder.customerId;
        if (baseTaskTitle.startsWith(COPY_OF)) {
            baseTaskTitle = workOrder.customerId.substring(COPY_OF.length());
            if (baseTaskTitle.contains("(")) {
                baseTaskTitle = baseTaskTitle.substring(0, baseTaskTitle.lastIndexOf("(")).trim();
            }
        }
        InstallerLog.d(TAG, "Title: " + baseTaskTitle);
        WorkOrderTable table = new WorkOrderTable();
        // Fetches the existing copy titles for the base name from the work order table; their
        // count is the starting candidate for the next number.
        List<String> copies = table.getAllTitleCopies(COPY_OF + baseTaskTitle);
        InstallerLog.d(TAG, "Copies: " + copies.size());
        int highCopyDigit = copies.size();
        // Raises the candidate to the highest number found in parentheses. Titles without one, or
        // with text that is not a number, leave it unchanged, and the parse error is only printed.
        // Example: "Copy of Customer" and "Copy of Customer (2)" give size 2; the parsed 2 is not
        // higher, so the new title ends in "(3)".
        for (String str : copies) {
            int finalDigit = 0;
            if (str.contains("(")) {
                try {
                    finalDigit = Integer.valueOf((str.substring(str.lastIndexOf("(") + 1, str.lastIndexOf(")"))));
                    if (finalDigit > highCopyDigit) {
                        highCopyDigit = finalDigit;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // With no existing copies the title has no number. Otherwise it is one above the highest
        // seen, so a single existing copy without a number yields "(2)".
        if (highCopyDigit == 0) {
            customerId = "Copy of " + baseTaskTitle;
        } else {
            customerId = "Copy of " + baseTaskTitle + " (" + (++highCopyDigit) + ")";
        }
        this.customerName = workOrder.customerName;
        this.phone = workOrder.phone;
        this.address = workOrder.address;
        this.product = workOrder.product;
        this.mode = workOrder.mode;
        this.smName = workOrder.smName;
        this.smHeight = workOrder.smHeight;
        this.natEnabled = workOrder.natEnabled;
        this.ipSetting = workOrder.ipSetting;
        this.managementVLAN = workOrder.managementVLAN;
        this.dataVLAN = workOrder.dataVLAN;
        this.security = workOrder.security;
        /* Some work orders are imported as demo mode work orders.  In this case, we don't want to copy any comments. */
        this.comments = ("IsDemoMode".equals(workOrder.comments)) ? "" : workOrder.comments;
        this.firmware = workOrder.firmware;
        this.template = workOrder.template;
        // The same JSONObject is assigned, so both work orders share it and a change made through
        // one is seen in the other.
        this.templateVariables = workOrder.templateVariables;
        this.colorCode = workOrder.colorCode;
        this.epmpApSsid = workOrder.epmpApSsid;
        this.stagingConfig = workOrder.stagingConfig;
    }


    /**
     * Returns 0 for any pair, so it ranks no work order above another.
     */
    @Override
    public int compare(Object o, Object o1) {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the BaseModel part first, then each field in the order the parcel constructor reads
     * them; type is not written.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(customerId);
        dest.writeString(customerName);
        dest.writeString(phone);
        dest.writeString(address);
        dest.writeString(product);
        dest.writeString(mode);
        dest.writeString(smName);
        dest.writeInt(smHeight);
        dest.writeString(ipSetting);
        dest.writeInt(managementVLAN);
        dest.writeInt(dataVLAN);
        dest.writeString(security);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeLong(startTimeStamp);
        dest.writeLong(completedTimeStamp);
        dest.writeFloat(distance);
        dest.writeString(comments);
        dest.writeString(firmware);
        dest.writeString(template);
        try {
            // A null templateVariables throws here and is written as "{}", so the reader always
            // gets valid JSON text.
            dest.writeString(templateVariables.toString());
        } catch (Exception e) {
            dest.writeString("{}");
        }
        boolean[] myBooleanArray = new boolean[2];
        myBooleanArray[0] = natEnabled;
        myBooleanArray[1] = completed;
        dest.writeBooleanArray(myBooleanArray);
        // Null settings objects are written as null markers and are read back as null.
        dest.writeParcelable(staticIpConfig, 0);
        dest.writeParcelable(ppPoEConfig, 0);
        dest.writeParcelable(pskConfig, 0);
        dest.writeParcelable(aaaConfig, 0);
        dest.writeInt(colorCode);
        dest.writeString(epmpApSsid);
        dest.writeString(stagingConfig);
    }

    /**
     * Builds an unsaved work order from an imported JSON record; nothing is written to the
     * database here. Only "id" is required, because getString throws JSONException when it is
     * missing. Every other key falls back to the default given, or to an empty string when
     * optString has no default.
     */
    public static WorkOrder createFromJSON(final JSONObject workOrder) throws JSONException {
        WorkOrder newWorkOrder = new WorkOrder();

        newWorkOrder.setCustomerId(workOrder.getString("id"));
        newWorkOrder.setMode(workOrder.optString("mode", "EDITABLE"));
        newWorkOrder.setProduct(workOrder.optString("product", "canopy"));
        newWorkOrder.setCustomerName(workOrder.optString("name"));
        newWorkOrder.setAddress(workOrder.optString("address"));
        newWorkOrder.setPhone(workOrder.optString("phone"));
        newWorkOrder.setEpmpApSsid(workOrder.optString("epmp_ap_ssid"));
        newWorkOrder.setSmName(workOrder.optString("sm_name"));
        newWorkOrder.setNatEnabled(workOrder.optBoolean("nat", false));
        newWorkOrder.setManagementVLAN(workOrder.optInt("mvlan_id", 1));
        newWorkOrder.setDataVLAN(workOrder.optInt("dvlan_id", 1));


        // Security Settings
        String security = workOrder.optString("security", "none");
        String secValue = "0";

        if (security.equalsIgnoreCase("PSK")) {

            PSKConfig pskConfig = new PSKConfig();
            // Handle 128-bit key
            if(DEFAULT_PSK_KEY.equalsIgnoreCase(workOrder.optString("keytype128", DEFAULT_PSK_KEY))) {
                pskConfig.setPskType(0);
            }
            else {
                pskConfig.setPskType(1);
                pskConfig.setKey(workOrder.optString("key", ""));
            }

            // Handle 256-bit key
            if(DEFAULT_PSK_KEY.equalsIgnoreCase(workOrder.optString("keytype256", DEFAULT_PSK_KEY))) {
                pskConfig.setPskType256(0);
            }
            else {
                pskConfig.setPskType256(1);
                pskConfig.setKey256(workOrder.optString("key256", ""));
            }

            newWorkOrder.pskConfig = pskConfig;

            secValue = "1";
        } else if (security.equalsIgnoreCase("aaa")) {

            AAAConfig aaaConfig = new AAAConfig();

            // A missing type defaults to "mac_hyphen"; only "other" stores aaa_user as the
            // username, and the password defaults to "password".
            String aaaUserType = workOrder.optString("aaa_user_type", "mac_hyphen");
            if("other".equals(aaaUserType)) {
                aaaConfig.setUsername(workOrder.optString("aaa_user"));
            }
            aaaConfig.setPassword(workOrder.optString("aaa_pass", "password"));

            // Set AAA user type index
            int aaaSecurityType = -1;
            switch (aaaUserType) {
                case "mac_hyphen":
                    aaaSecurityType = 0;
                    break;
                case "mac_colon":
                    aaaSecurityType = 1;
                    break;
                case "mac_none":
                    aaaSecurityType = 2;
                    break;
                case "other":
                    aaaSecurityType = 4;
                    break;
            }
            switch (aaaSecurityType) {
                case 0:
                    aaaConfig.setAaaSecurityType(0);
                    break;
                case 1:
                    aaaConfig.setAaaSecurityType(1);
                    break;
                case 2:
                    aaaConfig.setAaaSecurityType(2);
                    break;
                default:
                    aaaConfig.setAaaSecurityType(3);
                    break;
            }

            // Set phase 1 value
            String tmpPhase1 = workOrder.optString("aaa_phase1", "");
            // Matches aaa_phase1, ignoring case, against the phase_1_strings resource and stores
            // its index. No match or a missing key stores 0.
            List<String> phase1Types = Utility.toLowerCase(Arrays.asList(CambiumApplication.getAppContext().getResources().getStringArray(R.array.phase_1_strings)));
            int phase1ID = 0;
            int phase1Index = phase1Types.indexOf(tmpPhase1.toLowerCase());
            if(phase1Index >= 0) {
                phase1ID = phase1Index;
            }
            aaaConfig.setPhase1(phase1ID);

            // Set phase 2 value
            String tmpPhase2 = workOrder.optString("aaa_phase2", "");
            List<String> phase2Types = Utility.toLowerCase(Arrays.asList(CambiumApplication.getAppContext().getResources().getStringArray(R.array.phase_2_strings)));
            // Phase 2 is handled the same way, but it falls back to index 2 when aaa_phase2 is
            // missing or not in phase_2_strings.
            int phase2ID = 2;
            int phase2Index = phase2Types.indexOf(tmpPhase2.toLowerCase());
            if(phase2Index >= 0) {
                phase2ID = phase2Index;
            }
            aaaConfig.setPhase2(phase2ID);

            // Set Identity
            aaaConfig.setIdentity(workOrder.optString("aaa_identity", Constants.DefaultAAAValues.DEFAULT_IDENTITY));

            // Determine if realm is enabled
            String realmValue = workOrder.optString("aaa_realm");
            // A missing or empty aaa_realm disables the realm and stores DEFAULT_REALM; any
            // non-empty value enables it and is stored as given.
            boolean isRealmEnabled = !TextUtils.isEmpty(realmValue);
            aaaConfig.setRealmEnabled(isRealmEnabled);

            // Add realm value if realm is enabled
            String realm = Constants.DefaultAAAValues.DEFAULT_REALM;
            if(isRealmEnabled) {
                realm = realmValue;
            }
            aaaConfig.setRealm(realm);

            newWorkOrder.aaaConfig = aaaConfig;

            secValue = "2";
        }
        newWorkOrder.setSecurity(secValue);


        // IP setting
        String ipSetting = workOrder.optString("ip_setting", "DHCP");

        if ("Static".equalsIgnoreCase(ipSetting)) {

            newWorkOrder.setIpSetting("Static");

            StaticIpConfig config = new StaticIpConfig();
            config.setIp(workOrder.optString("ip_address"));
            config.setSubnet(workOrder.optString("subnet"));
            config.setGateway(workOrder.optString("gateway"));
            config.setPrefDns(workOrder.optString("dns"));

            newWorkOrder.staticIpConfig = config;

        } else if ("PPPoE".equalsIgnoreCase(ipSetting)) {

            newWorkOrder.setIpSetting("PPPoE");

            PPPoEConfig config = new PPPoEConfig();
            config.setAccessConcentrator(workOrder.optString("pppoe_server"));
            config.setServiceName(workOrder.optString("pppoe_service"));

            // Determine pppoe auth type selected
            String pppoeAuthType = "none";
            // Only "chappap" (case ignored) maps to "chap/pap"; any other value, or none, stores
            // "none".
            if("chappap".equalsIgnoreCase(workOrder.optString("pppoe_auth"))) {
                pppoeAuthType = "chap/pap";
            }
            config.setAuthType(pppoeAuthType);
            config.setUsername(workOrder.optString("pppoe_user"));
            config.setPassword(workOrder.optString("pppoe_pass"));

            newWorkOrder.ppPoEConfig = config;

        } else {
            newWorkOrder.setIpSetting("DHCP");
        }


        // Comments
        newWorkOrder.comments = workOrder.optString("comments");

        // Firmware version
        newWorkOrder.firmware = workOrder.optString("firmware");

        // Template version
        newWorkOrder.template = workOrder.optString("template");

        // Template variables
        JSONObject templateVariables = new JSONObject();
        // Reads the pairs var1/val1 up to var10/val10 and stops at the first missing varN, so
        // var1, var2 and var4 yield only the first two. Example: var1 "ssid" with val1 "Home"
        // gives {"ssid":"Home"}. A missing valN stores an empty string, and a repeated name keeps
        // the later value.
        for(int i = 1; i <= 10; i++) {
            String variableKey = "var" + i;
            String valueKey = "val" + i;
            if(workOrder.has(variableKey)) {
                templateVariables.put(workOrder.optString(variableKey), workOrder.optString(valueKey));
            } else {
                break;
            }
        }

        // If the templateVariables string is not an empty JSONObject set it on the workOrder object
        if(!templateVariables.toString().equals("{}")) {
            newWorkOrder.templateVariables = templateVariables;
        }

        // Staging Config variable
        newWorkOrder.stagingConfig = workOrder.optString("staging_config", "");

        return newWorkOrder;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public boolean isNatEnabled() {
        return natEnabled;
    }

    public void setNatEnabled(boolean natEnabled) {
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

    public long getCompletedTimeStamp() {
        return completedTimeStamp;
    }

    public void setCompletedTimeStamp(long completedTimeStamp) {
        this.completedTimeStamp = completedTimeStamp;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public int getColorCode() {
        return colorCode;
    }

    public void setColorCode(int colorCode) {
        this.colorCode = colorCode;
    }

    public void setEpmpApSsid(String epmpApSsid) {
        this.epmpApSsid = epmpApSsid;
    }

    public String getEpmpApSsid() {
        return epmpApSsid;
    }

    public int getSmHeight() {
        return smHeight;
    }

    public void setSmHeight(int smHeight) {
        this.smHeight = smHeight;
    }

    public long getStartTimeStamp() {
        return startTimeStamp;
    }

    public void setStartTimeStamp(long startTimeStamp) {
        this.startTimeStamp = startTimeStamp;
    }

    /**
     * Product decides which value means off: ePMP treats 0 as off, and every other product treats
     * 1 as off. Example: the default 1 gives false for a non-ePMP product but true for ePMP.
     */
    public boolean isManagementVLANEnabled() {
        if (SMType.ePMP.toString().equals(product)) {
            return managementVLAN != 0;
        } else {
            return managementVLAN != 1;
        }
    }

    /**
     * Same rule as the management VLAN, applied to dataVLAN.
     */
    public boolean isDataVLANEnabled() {
        if (SMType.ePMP.toString().equals(product)) {
            return dataVLAN != 0;
        } else {
            return dataVLAN != 1;
        }
    }

    /**
     * Returns a new Location on each call, with provider name "GPS" and only latitude and
     * longitude set.
     */
    public Location getLocation() {
        Location location = new Location("GPS");
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        return location;
    }

    /**
     * Package-private access to the settings objects held in memory. They are null unless
     * createFromJSON or the parcel constructor set them.
     */
    StaticIpConfig getScannedStaticConfig() {
        return staticIpConfig;
    }

    PPPoEConfig getScannedPPPoEConfig() {
        return ppPoEConfig;
    }

    PSKConfig getScannedPSKConfig() {
        return pskConfig;
    }

    AAAConfig getScannedAAAConfig() {
        return aaaConfig;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public JSONObject getTemplateVariables() {
        return templateVariables;
    }

    public void setTemplateVariables(JSONObject templateVariables) {
        this.templateVariables = templateVariables;
    }

    /**
     * mode must not be null, because equalsIgnoreCase is called on it.
     */
    public boolean isAutomated(Context context) {
        // the second entry of the work order modes array is the automated mode
        String automaticMode = context.getResources().getStringArray(R.array.work_order_modes)[1];
        return mode.equalsIgnoreCase(automaticMode);
    }


    /**
     * Android uses this to rebuild WorkOrder objects from a Parcel through the private parcel
     * constructor.
     */
    public static final Parcelable.Creator<WorkOrder> CREATOR = new Parcelable.Creator<WorkOrder>() {
        public WorkOrder createFromParcel(Parcel in) {
            return new WorkOrder(in);
        }

        public WorkOrder[] newArray(int size) {
            return new WorkOrder[size];
        }
    };

    /**
     * Set the staging config network to connect to for this Work Order
     *
     * @param stagingConfig the staging config network
     */
    public void setStagingConfig(String stagingConfig) {
        this.stagingConfig = stagingConfig;
    }

    /**
     * @return this Work Order's staging config network to connect to
     */
    public String getStagingConfig() {
        return stagingConfig;
    }

    /**
     * Copies a stored work order and its settings rows. The copy constructor makes the retitled
     * copy. Inserting it returns a Uri whose last path segment is parsed as the new row id, and
     * that id must exist before the settings rows can point to it. Returns the copy with its id
     * set but without settings objects in memory.
     */
    public static WorkOrder cloneInDB(WorkOrder oldWorkOrder) {
        WorkOrder newWorkOrder = new WorkOrder(oldWorkOrder);
        WorkOrderTable woTable = new WorkOrderTable();
        Uri rowId = woTable.insert(newWorkOrder);
        int newWorkOrderId = Integer.valueOf(rowId.getLastPathSegment());
        newWorkOrder.setDbID(newWorkOrderId);
        // duplicates the IP settings
        switch (oldWorkOrder.getIpSetting()) {
            case "Static":
                StaticConfigTable staticTable = new StaticConfigTable();
                StaticIpConfig staticOld = staticTable.get(oldWorkOrder.getDbID());
                staticOld.setDbID(0);
                staticOld.setWorkOrderId(newWorkOrderId);
                staticTable.insert(staticOld);
                break;
            case "PPPoE":
                PPPoEConfigTable pppoeTable = new PPPoEConfigTable();
                PPPoEConfig pppoeOld = pppoeTable.get(oldWorkOrder.getDbID());
                pppoeOld.setDbID(0);
                pppoeOld.setWorkOrderId(newWorkOrderId);
                pppoeTable.insert(pppoeOld);
                break;
            case "DHCP":
                break;
        }

        //security
        switch (oldWorkOrder.getSecurity()) {
            case "0":
                break;
            case "1":
                PSKTable pskTable = new PSKTable();
                PSKConfig pskConfig1 = pskTable.get("WORK_ORDER", oldWorkOrder.getDbID());
                pskConfig1.setDbID(0);
                pskConfig1.setForId(newWorkOrderId);
                pskTable.insert(pskConfig1);
                break;
            case "2":
                AAATable aaaTable = new AAATable();
                AAAConfig aaaConfig1 = aaaTable.get("WORK_ORDER", oldWorkOrder.getDbID());
                aaaConfig1.setDbID(0);
                aaaConfig1.setForId(newWorkOrderId);
                aaaTable.insert(aaaConfig1);
                break;
        }
        return newWorkOrder;
    }


}
