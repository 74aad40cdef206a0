/*
 * Holds a device's radio link readings and settings as strings, from channel and bandwidth to
 * receive power, beacons and PCI. Most accessors are package-private, while the PCI, channel,
 * bandwidth and transmit power getters are public. The vertical and horizontal ratios have setters
 * but no getters of their own; they are read only through getSignal2NoiseRatio, which joins them
 * into one display string.
 */
package com.dallator.cnArcher.features.description;

public class RadioDetails {

    private String channel;
    private String bandwidth;
    private String transmitPower, airDelay;
    private String colorCode, antennaGain;
    private String sessionStatus;
    private String uptime;
    private String registeredAP;

    /**
     * These values are kept as strings, so their units and format are whatever the caller stored.
     */
    private String receivePower,
            signalStrengthRatio, verticalRatio, horizontalRatio, beacons, pci;

    public void setPci(String pci) {
        this.pci = pci;
    }

    public String getPci() {
        return pci;
    }

    String getSessionStatus() {
        return sessionStatus;
    }

    void setSessionStatus(String sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    String getUptime() {
        return uptime;
    }

    void setUptime(String uptime) {
        this.uptime = uptime;
    }

    String getRegisteredAP() {
        return registeredAP;
    }

    void setRegisteredAP(String registeredAP) {
        this.registeredAP = registeredAP;
    }

    String getColorCode() {
        return colorCode;
    }

    void setColorCode(String colorCode) {
        this.colorCode = colorCode;
    }

    public String getChannel() {
        return channel;
    }

    void setChannel(String channel) {
        this.channel = channel;
    }

    public String getBandwidth() {
        return bandwidth;
    }

    void setBandwidth(String bandwidth) {
        this.bandwidth = bandwidth;
    }

    String getAirDelay() {
        return airDelay;
    }

    void setAirDelay(String airDelay) {
        this.airDelay = airDelay;
    }

    String getReceivePower() {
        return receivePower;
    }

    void setReceivePower(String receivePower) {
        this.receivePower = receivePower;
    }

    String getSignalStrengthRatio() {
        return signalStrengthRatio;
    }

    void setSignalStrengthRatio(String signalStrengthRatio) {
        this.signalStrengthRatio = signalStrengthRatio;
    }

    public void setVerticalRatio(String verticalRatio) {
        this.verticalRatio = verticalRatio;
    }

    public void setHorizontalRatio(String horizontalRatio) {
        this.horizontalRatio = horizontalRatio;
    }

    /**
     * Joins both ratios with no rounding: vertical "32" and horizontal "30" give "32 V / 30 H dB".
     * A ratio that was never set appears as "null" in the text, because string concatenation
     * prints null that way.
     */
    String getSignal2NoiseRatio() {
        return verticalRatio + " V / " + horizontalRatio + " H dB";
    }

    String getBeacons() {
        return beacons;
    }

    void setBeacons(String beacons) {
        this.beacons = beacons;
    }

    public String getTransmitPower() {
        return transmitPower;
    }

    void setTransmitPower(String transmitPower) {
        this.transmitPower = transmitPower;
    }

    String getAntennaGain() {
        return antennaGain;
    }

    void setAntennaGain(String antennaGain) {
        this.antennaGain = antennaGain;
    }

}
