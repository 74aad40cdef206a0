/*
 * Holds pre-shared key settings on top of SecurityModel: two sets, each of a type int, a type
 * string and a key. It passes between Android components as a Parcelable, where writeToParcel
 * writes the superclass part and then six fields and the private Parcel constructor reads them
 * back in that same order. compareTo ranks AAAConfig as greater and returns 0 only for matching
 * PSK settings.
 */
package com.dallator.cnArcher.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dallator.cnArcher.base.gson.Skip;

public class PSKConfig extends SecurityModel implements Comparable<SecurityModel> {

    private String pskTypeValue;

    @Skip
    private int pskType;

    private String key;

    @Skip
    private int pskType256;

    private String pskTypeValue256;

    private String key256;

    public PSKConfig() {
    }

    /**
     * Reads must mirror writeToParcel exactly: super first, then int, string, string, int, string,
     * string; swapping any two would load values into the wrong fields.
     */
    private PSKConfig(Parcel in) {
        super(in);
        this.pskType = in.readInt();
        this.pskTypeValue = in.readString();
        this.key = in.readString();
        this.pskType256 = in.readInt();
        this.pskTypeValue256 = in.readString();
        this.key256 = in.readString();
    }

    /**
     * Android uses this public static CREATOR to rebuild a PSKConfig from a Parcel and to size
     * typed arrays.
     */
    public static final Parcelable.Creator<PSKConfig> CREATOR = new Parcelable.Creator<PSKConfig>() {
        public PSKConfig createFromParcel(Parcel in) {
            return new PSKConfig(in);
        }

        public PSKConfig[] newArray(int size) {
            return new PSKConfig[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeInt(pskType);
        out.writeString(pskTypeValue);
        out.writeString(key);
        out.writeInt(pskType256);
        out.writeString(pskTypeValue256);
        out.writeString(key256);
    }

    public int getPskType() {
        return pskType;
    }

    public void setPskType(int pskType) {
        this.pskType = pskType;
    }

    public String getPskTypeValue() {
        return pskTypeValue;
    }

    public void setPskTypeValue(String pskTypeValue) {
        this.pskTypeValue = pskTypeValue;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getPskType256() {
        return pskType256;
    }

    public void setPskType256(int pskType256) {
        this.pskType256 = pskType256;
    }

    public String getKey256() {
        return key256;
    }

    public void setKey256(String key256) {
        this.key256 = key256;
    }

    public String getPskTypeValue256() {
        return pskTypeValue256;
    }

    public void setPskTypeValue256(String pskTypeValue256) {
        this.pskTypeValue256 = pskTypeValue256;
    }

    @Override
    public int compareTo(SecurityModel securityModel) {
        // Checked before the null test; null is not an instance of AAAConfig, so a null argument
        // still reaches the -1 below.
        if (securityModel instanceof AAAConfig) {
            return 1;
        }
        if (securityModel == null) {
            return -1;
        }
        // From here the argument is used as a PSKConfig; pskTypeValue and pskTypeValue256 are
        // never compared.
        PSKConfig pskConfig = (PSKConfig) securityModel;
        if (this.pskType != pskConfig.getPskType()) {
            return -1;
        }
        if (this.pskType256 != pskConfig.getPskType256()) {
            return -1;
        }
        // A key is compared only when this side's key is non-null: if this.key is null and the
        // other's is "abc", the check is skipped and the result can still be 0.
        if (key != null && !key.equals(pskConfig.getKey())) {
            return -1;
        }
        if (key256 != null && !key256.equals(pskConfig.getKey256())) {
            return -1;
        }
        return 0;
    }
}
