package com.dallator.cnArcher.database;

/**
 * One row of the bandwidths table: a bandwidth of a band for a device type, selected when status is 1.
 * toString() is made of the values only, as the joined list is saved and compared with a later one.
 */
public class BandwidthModel {
    private int id;
    private String band;
    private String bandwidths;
    private String deviceType;
    private int status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getBand() {
        return band;
    }

    public void setBand(String band) {
        this.band = band;
    }

    public String getBandwidths() {
        return bandwidths;
    }

    public void setBandwidths(String bandwidths) {
        this.bandwidths = bandwidths;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return deviceType + ":" + band + ":" + bandwidths;
    }
}
