/*
 * Carries the identity, radio and software details of a device, and moves them across Android
 * Parcels. Setters fill it one field at a time. getProductName, getManifestCode and getEsn derive
 * display values from those fields. The product code is stored as an int parsed from text, with a
 * sentinel that marks a failed parse. That sentinel decides whether the name comes from the shared
 * product lookup or is built from type, device ID and frequency.
 */
package com.dallator.cnArcher.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dallator.cnArcher.utils.EPMPUtils;

public class SMInfo implements Parcelable {

    public static final Creator<SMInfo> CREATOR = new Creator<SMInfo>() {
        @Override
        public SMInfo createFromParcel(Parcel in) {
            return new SMInfo(in);
        }

        @Override
        public SMInfo[] newArray(int size) {
            return new SMInfo[size];
        }
    };
    /**
     * Sentinel for an unparsed product code. A device that reports -100 as its code looks the same
     * as a failed parse.
     */
    private static final int INVALID_CODE = -100;
    private String productType;
    private String deviceID;
    private String frequency;
    private String msn;
    private String esn;
    private String softwareVersion;
    private int antType;
    private String antenaGain;
    private String minAntennaGain;
    private String IMSI;
    // Software manifest
    private int platformVersion;
    private String boxType;
    private int productCode = INVALID_CODE;     // If Product Code can't be parsed,
    // this will be set to INVALID_CODE

    @SuppressWarnings("unused")
    public SMInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A field added to one method
     * must go at the same position in the other, or every later value is misread.
     */
    protected SMInfo(Parcel in) {
        productType = in.readString();
        deviceID = in.readString();
        frequency = in.readString();
        msn = in.readString();
        esn = in.readString();
        softwareVersion = in.readString();
        antType = in.readInt();
        platformVersion = in.readInt();
        boxType = in.readString();
        minAntennaGain = in.readString();
        productCode = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(productType);
        dest.writeString(deviceID);
        dest.writeString(frequency);
        dest.writeString(msn);
        dest.writeString(esn);
        dest.writeString(softwareVersion);
        dest.writeInt(antType);
        dest.writeInt(platformVersion);
        dest.writeString(boxType);
        dest.writeString(minAntennaGain);
        dest.writeInt(productCode);
    }

    /**
     * With a parsed code, the name comes from EPMPUtils.getProduct. Otherwise it joins type,
     * device ID and frequency with spaces: type "X", ID "Y" and frequency "5" give "X Y 5". A null
     * field appears as the text "null".
     */
    public String getProductName() {
        if (INVALID_CODE == productCode) {
            return productType + " " + deviceID + " " + getFrequency();
        } else {
            return EPMPUtils.getProduct(productCode);
        }
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getMsn() {
        return msn;
    }

    public void setMsn(String msn) {
        this.msn = msn;
    }

    public String getEsn() {
        // Uppercases the value for the caller but leaves the stored value as it was set. Null
        // passes through unchanged.
        return esn != null ? esn.toUpperCase() : esn;
    }

    public void setEsn(String esn) {
        this.esn = esn;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setBoxType(String boxType) {
        this.boxType = boxType;
    }

    /*
        - If boxType is empty, or platform is 13, 14 or 15, the manifest code
            is platformVersion

        - In any other case, the manifest code is platformVersion-boxType
     */
    public String getManifestCode() {
        // Examples: version 16 with boxType "abc" gives "16-abc"; version 14 with "abc" gives
        // "14"; version 16 with a null or empty boxType gives "16".
        if (TextUtils.isEmpty(boxType)) {
            return String.valueOf(platformVersion);
        } else {
            if (platformVersion >= 13 && platformVersion <= 15) {
                return String.valueOf(platformVersion);
            } else {
                return platformVersion + "-" + boxType;
            }
        }
    }

    public void setPlatformVersion(int platformVersion) {
        this.platformVersion = platformVersion;
    }

    public int getAntType() {
        return antType;
    }

    public void setAntType(int antType) {
        this.antType = antType;
    }

    public void setAntenaGain(String antenaGain) {
        this.antenaGain = antenaGain;
    }

    public String getAntenaGain() {
        return antenaGain;
    }

    public String getMinAntennaGain() {
        return minAntennaGain;
    }

    public void setMinAntennaGain(String minAntennaGain) {
        this.minAntennaGain = minAntennaGain;
    }

    public void setProductCode(String productCode) {
        // Integer.parseInt throws for null, empty, non-digit or out-of-range text, such as "12a"
        // or "9999999999". Each such case stores INVALID_CODE, while "42" stores 42.
        try {
            this.productCode = Integer.parseInt(productCode);
        } catch (Exception e) {
            this.productCode = INVALID_CODE;
        }
    }

    public String getIMSI() {
        return IMSI;
    }

    public void setIMSI(String IMSI) {
        this.IMSI = IMSI;
    }
}
