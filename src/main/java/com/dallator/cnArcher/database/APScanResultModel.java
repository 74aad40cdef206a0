/*
 * Holds one access point entry from a scan as a data model that can be stored, sent through an
 * Android Parcel, and sorted. Setters normalise incoming data: the MAC address becomes upper case
 * with colons, and frequency and bandwidth become text with a MHz unit, so APScanResultTable
 * stores those strings as given. Equality and hashing depend only on the MAC address, so
 * collections treat two entries with the same address as equal. compareTo orders entries by
 * downlink RSSI.
 */
package com.dallator.cnArcher.database;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dallator.cnArcher.base.db.model.BaseModel;
import com.dallator.cnArcher.utils.Utility;

/**
 * Implements raw Comparable, so compareTo accepts any Object and checks the type itself.
 */
public class APScanResultModel extends BaseModel implements Comparable{

    private int summaryID;
    private String towerName;
    private String apMacAddress;
    private String apFrequency;
    private float dlRSSI;
    private int colorCode;
    private int registeredSMCount;
    private boolean apAuthEnabled;
    //for APs
    private int apAuthFailCount;
    private String apBandwidth;
    private String name;

    public APScanResultModel() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or moving a field in one
     * method without the other shifts every later value. The auth flag travels as an int, with 1
     * meaning true.
     */
    protected APScanResultModel(Parcel in) {
        summaryID = in.readInt();
        towerName = in.readString();
        apMacAddress = in.readString();
        apFrequency = in.readString();
        dlRSSI = in.readFloat();
        colorCode = in.readInt();
        registeredSMCount = in.readInt();
        apAuthEnabled = (in.readInt()==1)?true:false;
        apAuthFailCount = in.readInt();
        apBandwidth = in.readString();
        name = in.readString();
    }

    /**
     * Parcelable requires this creator so that Android can rebuild instances from a Parcel and
     * allocate arrays of them.
     */
    public static final Parcelable.Creator<APScanResultModel> CREATOR = new Parcelable.Creator<APScanResultModel>() {
        @Override
        public APScanResultModel createFromParcel(Parcel in) {
            return new APScanResultModel(in);
        }

        @Override
        public APScanResultModel[] newArray(int size) {
            return new APScanResultModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(summaryID);
        dest.writeString(towerName);
        dest.writeString(apMacAddress);
        dest.writeString(apFrequency);
        dest.writeFloat(dlRSSI);
        dest.writeInt(colorCode);
        dest.writeInt(registeredSMCount);
        dest.writeInt((apAuthEnabled)?1:0);
        dest.writeInt(apAuthFailCount);
        dest.writeString(apBandwidth);
        dest.writeString(name);
    }


    public int getSummaryID() {
        return summaryID;
    }

    public void setSummaryID(int summaryID) {
        this.summaryID = summaryID;
    }

    public String getTowerName() {
        return towerName;
    }

    public void setTowerName(String towerName) {
        this.towerName = towerName;
    }

    public String getApMacAddress() {
        return apMacAddress;
    }

    /**
     * Normalises the address to upper case with colons, so "0a-1b-2c-3d-4e-5f" becomes
     * "0A:1B:2C:3D:4E:5F". equals and hashCode then match addresses supplied in either style. A
     * null argument throws from toUpperCase.
     */
    public void setApMacAddress(String apMacAddress) {
        this.apMacAddress = apMacAddress.toUpperCase();
        if(apMacAddress.contains("-")) {
            this.apMacAddress = this.apMacAddress.replaceAll("-", ":");
        }
    }

    public String getApFrequency() {
        return apFrequency;
    }

    public void setApFrequency(String apFrequency) {
        this.apFrequency = apFrequency;
    }

    /**
     * Parses the input as a float, divides it by 1000, formats it with Utility.decimalFormat and
     * appends " MHz"; for example, "5745000" becomes 5745.0 before formatting. If parsing throws,
     * the exception is swallowed and the raw string gets the suffix instead, so "abc" yields "abc
     * MHz" and null yields "null MHz".
     */
    public void setApFrequencyInFloat(String frequency){
        try {
            float floatFreq = Float.valueOf(frequency) /1000;
            frequency = Utility.decimalFormat.format(floatFreq);
        } catch (Exception ignoredException) {
        } finally {
            apFrequency = frequency + " MHz";
        }
    }

    public float getDlRSSI() {
        return dlRSSI;
    }

    public void setDlRSSI(float dlRSSI) {
        this.dlRSSI = dlRSSI;
    }

    public int getColorCode() {
        return colorCode;
    }

    public void setColorCode(int colorCode) {
        this.colorCode = colorCode;
    }

    public int getRegisteredSMCount() {
        return registeredSMCount;
    }

    public void setRegisteredSMCount(int registeredSMCount) {
        this.registeredSMCount = registeredSMCount;
    }

    public boolean isApAuthEnabled() {
        return apAuthEnabled;
    }

    public void setApAuthEnabled(boolean apAuthEnabled) {
        this.apAuthEnabled = apAuthEnabled;
    }

    public int getApAuthFailCount() {
        return apAuthFailCount;
    }

    public void setApAuthFailCount(int apAuthFailCount) {
        this.apAuthFailCount = apAuthFailCount;
    }

    public String getApBandwidth() {
        return apBandwidth;
    }

    public void setApBandwidth(String apBandwidth) {
        this.apBandwidth = apBandwidth;
    }

    /**
     * Maps codes 0 to 7 onto fixed widths; for example, 3 gives "10 MHz". Any other code is echoed
     * back with " Mhz", so 9 gives "9 Mhz".
     */
    public void setApBandwidthByBand(int apBandwidth) {
        String bandStr = "";
        switch (apBandwidth){
            case 0:
                bandStr = "3.5 MHz";
                break;
            case 1:
                bandStr = "5 MHz";
                break;
            case 2:
                bandStr = "7 MHz";
                break;
            case 3:
                bandStr = "10 MHz";
                break;
            case 4:
                bandStr = "15 MHz";
                break;
            case 5:
                bandStr = "20 MHz";
                break;
            case 6:
                bandStr = "30 MHz";
                break;
            case 7:
                bandStr = "40 MHz";
                break;
            default:
                bandStr = apBandwidth+" Mhz";
                break;
        }

        this.apBandwidth = bandStr;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Equality rests only on the MAC address: both addresses must be non-empty and equal as
     * strings. If either side's address is null or empty, the result is false.
     */
    @Override
    public boolean equals(Object o) {

        if(o == null) return false;

        if(!(o instanceof APScanResultModel)) return false;

        APScanResultModel scanResultModel = (APScanResultModel) o;
        if(!TextUtils.isEmpty(apMacAddress) && !TextUtils.isEmpty(scanResultModel.getApMacAddress())){
            return apMacAddress.equals(scanResultModel.getApMacAddress());
        }
        return false;
    }

    /**
     * Hashes the same MAC address that equals compares, using 0 when it is null, so objects that
     * are equal always hash alike.
     */
    @Override
    public int hashCode() {
        return apMacAddress == null ? 0 : apMacAddress.hashCode();
    }

    /**
     * Leaves out summaryID and name.
     */
    @Override
    public String toString() {
        String string = "";
        string = string + "Tower Name :: "+towerName;
        string = string + " AP Mac Address :: "+apMacAddress;
        string = string + " Ap Frequency :: "+apFrequency;
        string = string + " Ap downlink RSSI :: "+dlRSSI;
        string = string + " AP Color Code :: "+colorCode;
        string = string + " Registered SM Count :: "+registeredSMCount;

        string = string + " AP Auth Enabled :: "+apAuthEnabled;
        string = string + " AP Auth Fail Count :: "+apAuthFailCount;

        string = string + " AP Bandwidth :: "+apBandwidth;
        return string;
    }


    /**
     * Orders by downlink RSSI in ascending order. For example, -60 compared with -70 returns 1
     * because -60 is larger, so a sorted list puts the weakest reading first. Any argument that is
     * not this model type throws IllegalArgumentException.
     */
    @Override
    public int compareTo(Object o) {
        if(o instanceof APScanResultModel) {
            APScanResultModel scanResultModel = (APScanResultModel) o;

            if (this.dlRSSI == scanResultModel.dlRSSI) return 0;
            else if (this.dlRSSI > scanResultModel.dlRSSI)
                return 1;
            else return -1;
        }
        throw new IllegalArgumentException("Cannot compare "+o.getClass().getName()+" to "+ getClass().getName());
    }

    public String getName() {
        return name;
    }

    public void setName(String apName) {
        this.name = apName;
    }
}
