/*
 * Holds the settings of an authentication-server security mode: its type, username and password,
 * two phase values, identity and an optional realm. It passes them through a Parcel after the
 * SecurityModel fields. compareTo works mainly as an equality test against other SecurityModel
 * values, and it places any PSKConfig before this one.
 */
package com.dallator.cnArcher.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The type is Comparable over SecurityModel, so lists that mix PSKConfig and AAAConfig can be
 * compared as one type.
 */
public class AAAConfig extends SecurityModel implements Comparable<SecurityModel> {

    private int aaaSecurityType;
    private String username;
    private String password;
    private int phase1;
    private int phase2;
    private String identity;
    private boolean realmEnabled;
    private String realm;

    public AAAConfig() {

    }

    /**
     * The read order must match writeToParcel exactly: super fields first, then the eight fields
     * in declaration order. Reordering either side shifts every value that follows.
     */
    private AAAConfig(Parcel parcel) {
        super(parcel);
        aaaSecurityType = parcel.readInt();
        username = parcel.readString();
        password = parcel.readString();
        phase1 = parcel.readInt();
        phase2 = parcel.readInt();
        identity = parcel.readString();
        // The boolean travels as a single byte, 1 for true and 0 for false.
        realmEnabled = parcel.readByte() != 0;
        realm = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(aaaSecurityType);
        dest.writeString(username);
        dest.writeString(password);
        dest.writeInt(phase1);
        dest.writeInt(phase2);
        dest.writeString(identity);
        dest.writeByte((byte) (realmEnabled ? 1 : 0));
        dest.writeString(realm);
    }

    /**
     * Parcelable needs this CREATOR to rebuild instances; it delegates to the private parcel
     * constructor.
     */
    public static final Parcelable.Creator<AAAConfig> CREATOR = new Parcelable.Creator<AAAConfig>() {
        @Override
        public AAAConfig createFromParcel(Parcel in) {
            return new AAAConfig(in);
        }

        @Override
        public AAAConfig[] newArray(int size) {
            return new AAAConfig[size];
        }
    };

    public int getAaaSecurityType() {
        return aaaSecurityType;
    }

    public void setAaaSecurityType(int aaaSecurityType) {
        this.aaaSecurityType = aaaSecurityType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getPhase1() {
        return phase1;
    }

    public void setPhase1(int phase1) {
        this.phase1 = phase1;
    }

    public int getPhase2() {
        return phase2;
    }

    public void setPhase2(int phase2) {
        this.phase2 = phase2;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public boolean isRealmEnabled() {
        return realmEnabled;
    }

    public void setRealmEnabled(boolean realmEnabled) {
        this.realmEnabled = realmEnabled;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    @Override
    public int compareTo(SecurityModel another) {
        // A PSKConfig argument always returns 1, so this config sorts after it; a null argument
        // returns -1.
        if (another instanceof PSKConfig) {
            return 1;
        } else if (another == null) {
            return -1;
        } else {
            // Returns 0 only when all eight fields match, and -1 otherwise, so two different
            // configs each report themselves as the smaller one. This object's username, password,
            // identity and realm must be non-null for the equals calls.
            AAAConfig oAAAConfig = (AAAConfig) another;
            if (aaaSecurityType == oAAAConfig.aaaSecurityType && username.equals(oAAAConfig.username)
                    && password.equals(oAAAConfig.password) && phase1 == oAAAConfig.phase1
                    && phase2 == oAAAConfig.phase2 && identity.equals(oAAAConfig.identity)
                    && realmEnabled == oAAAConfig.realmEnabled && realm.equals(oAAAConfig.realm)) {
                return 0;
            } else {
                return -1;
            }
        }
    }
}
