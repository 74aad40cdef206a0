package com.dallator.cnArcher.database;

/**
 * One row of the frequencies table: a frequency of a band for a device type, selected when status is 1.
 * toString() is made of the values only, as the joined list is saved and compared with a later one.
 */
public class FrequencyModel {
    private int id;
    private String band;
    private String frequency;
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

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    /**
     * The frequency in whole MHz: "5727.5" gives 5727.
     */
    public int getFrequencyAsInt() {
        return (int) Double.parseDouble(frequency);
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
        return deviceType + ":" + band + ":" + frequency;
    }
}
