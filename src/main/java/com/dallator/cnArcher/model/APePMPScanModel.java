/*
 * Represents one access point seen in a scan: SSID, BSSID, frequency, bandwidth, signal, auth
 * method, a criteria flag, summary id and tower. It is built from a positional Object array, from
 * a Parcel, or from device JSON. createFromJSON does not return the object; it writes a row
 * straight into APePMPScanResultTable. toString joins the main fields with "|".
 */
package com.dallator.cnArcher.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dallator.cnArcher.base.db.model.BaseModel;
import com.dallator.cnArcher.database.APePMPScanResultTable;
import com.dallator.cnArcher.utils.EPMPUtils;
import com.dallator.cnArcher.utils.InstallerLog;

import org.json.JSONException;
import org.json.JSONObject;

public class APePMPScanModel extends BaseModel {

    private String SSID;
    private String BSSID;
    private String frequency;
    private String bandwidth;
    private String RSSI;
    private String authMethod;
    private String criteria;
    private int summaryID;
    private String tower;

    public APePMPScanModel() {
    }

    public APePMPScanModel(String SSID) {
        this.SSID = SSID;
    }

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public String getBSSID() {
        return BSSID;
    }

    public void setBSSID(String BSSID) {
        this.BSSID = BSSID;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getBandwidth() {
        return bandwidth;
    }

    public void setBandwidth(String bandwidth) {
        this.bandwidth = bandwidth;
    }

    public String getRSSI() {
        return RSSI;
    }

    public void setRSSI(String RSSI) {
        this.RSSI = RSSI;
    }

    public String getAuthMethod() {
        return authMethod;
    }

    public void setAuthMethod(String authMethod) {
        this.authMethod = authMethod;
    }

    public String getCriteria() {
        return criteria;
    }

    public void setCriteria(String criteria) {
        this.criteria = criteria;
    }

    public int getSummaryID() {
        return summaryID;
    }

    public void setSummaryID(int summaryID) {
        this.summaryID = summaryID;
    }

    public String getTower() {
        return tower;
    }

    public void setTower(String tower) {
        this.tower = tower;
    }

    /**
     * Writes super fields, seven strings, summaryID as an int, then tower; the Parcel constructor
     * reads them in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.SSID);
        dest.writeString(this.BSSID);
        dest.writeString(this.frequency);
        dest.writeString(this.bandwidth);
        dest.writeString(this.RSSI);
        dest.writeString(this.authMethod);
        dest.writeString(this.criteria);
        dest.writeInt(this.summaryID);
        dest.writeString(this.tower);
    }

    protected APePMPScanModel(Parcel in) {
        super(in);
        this.SSID = in.readString();
        this.BSSID = in.readString();
        this.frequency = in.readString();
        this.bandwidth = in.readString();
        this.RSSI = in.readString();
        this.authMethod = in.readString();
        this.criteria = in.readString();
        this.summaryID = in.readInt();
        this.tower = in.readString();
    }

    public static final Parcelable.Creator<APePMPScanModel> CREATOR = new Parcelable.Creator<APePMPScanModel>() {
        @Override
        public APePMPScanModel createFromParcel(Parcel source) {
            return new APePMPScanModel(source);
        }

        @Override
        public APePMPScanModel[] newArray(int size) {
            return new APePMPScanModel[size];
        }
    };

    /**
     * Indexes 0 to 4 are required, so a shorter array throws out of the constructor. Indexes 5 and
     * 6 sit inside the try, so a missing entry leaves authMethod and criteria null. If only index
     * 5 exists, authMethod is set and criteria stays null.
     */
    public APePMPScanModel(Object[] data) {
        this.SSID = data[0].toString();
        this.BSSID = data[1].toString();
        this.frequency = data[2].toString();
        this.bandwidth = data[3].toString();
        // A leading "HT" is stripped, so "HT20" becomes "20"; other values are kept as they are.
        if (bandwidth.startsWith("HT")) {
            bandwidth = bandwidth.substring(2);
        }
        this.RSSI = data[4].toString();
        try {
            this.authMethod = data[5].toString();
            this.criteria = data[6].toString();
        } catch (Exception ex) {
        }

    }

    @Override
    public String toString() {
        // Example: SSID "Net", BSSID "AA:BB", bandwidth "20", frequency "5180" and criteria "Yes"
        // give "Net|AA:BB|20|5180|Yes". RSSI, authMethod and tower are left out.
        return SSID + "|" + BSSID + "|" + bandwidth + "|" + frequency + "|" + criteria;
    }

    public boolean meetsCriteria() {
        // Compares "Yes" without regard to case, and a null criteria yields false.
        return "Yes".equalsIgnoreCase(criteria);
    }

    /**
     * Any missing key throws JSONException before the insert, so a partial device writes no row.
     */
    public static void createFromJSON(JSONObject jsonObject) throws JSONException {
        APePMPScanModel radio = new APePMPScanModel();
        InstallerLog.i("device", jsonObject.toString());
        // rfFreq and chWidth come from the nested "radio" object; EPMPUtils maps the numeric
        // chWidth to the stored bandwidth string.
        radio.setFrequency(jsonObject.getJSONObject("radio").getString("rfFreq"));
        radio.setBandwidth(EPMPUtils.getCnMaestroBandWidthMappingValue(jsonObject.getJSONObject("radio").getInt("chWidth")));
        radio.setBSSID(jsonObject.getString("mac"));
        radio.setSSID(jsonObject.getJSONObject("cfg").getString("ssid"));
        int authMethod = jsonObject.getJSONObject("cfg").getInt("authType");
        radio.setTower(jsonObject.getString("tid"));
        // Criteria and RSSI are stored as empty strings, so meetsCriteria returns false for rows
        // inserted here.
        radio.setCriteria("");
        // authType 3, 2 and 1 become RADIUS, WPA2 and Open; any other value leaves authMethod
        // null.
        switch (authMethod) {
            case 3:
                radio.setAuthMethod("RADIUS");
                break;
            case 2:
                radio.setAuthMethod("WPA2");
                break;
            case 1:
                radio.setAuthMethod("Open");
                break;
        }
        radio.setRSSI("");
        APePMPScanResultTable table = new APePMPScanResultTable();
        table.insert(table.toContentValues(radio));
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
