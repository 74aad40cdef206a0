/*
 * Holds a device's radio session details as strings: session status and time, the upMod and
 * downMod values, connected AP, SSID, frequency, bandwidth, distance, RSSI, SNR, SSR, antenna gain
 * and transmit power. Each field has a public getter and setter that store and return the value as
 * given, with no parsing, units or checks, so a field read before it is set returns null. Unlike
 * RadioDetails, SNR here is a single stored value and is not built from vertical and horizontal
 * parts.
 */
package com.dallator.cnArcher.features.description;

public class RadioDetailsEPMP {

    /**
     * All fourteen fields are declared in one statement and share the type String.
     */
    private String sessionStatus, sessionTime, upMod, downMod, connectedAP, ssid,
            frequency, bandwidth, distance, rssi, snr, ssr, antennaGain, transPower;

    public String getSessionStatus() {
        return sessionStatus;
    }

    public void setSessionStatus(String sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    public String getSessionTime() {
        return sessionTime;
    }

    public void setSessionTime(String sessionTime) {
        this.sessionTime = sessionTime;
    }

    public String getUpMod() {
        return upMod;
    }

    public void setUpMod(String upMod) {
        this.upMod = upMod;
    }

    public String getDownMod() {
        return downMod;
    }

    public void setDownMod(String downMod) {
        this.downMod = downMod;
    }

    public String getConnectedAP() {
        return connectedAP;
    }

    public void setConnectedAP(String connectedAP) {
        this.connectedAP = connectedAP;
    }

    public String getSSID() {
        return ssid;
    }

    public void setSSID(String ssid) {
        this.ssid = ssid;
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

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getRSSI() {
        return rssi;
    }

    public void setRSSI(String rssi) {
        this.rssi = rssi;
    }

    public String getSNR() {
        return snr;
    }

    public void setSNR(String snr) {
        this.snr = snr;
    }

    public String getSSR() {
        return ssr;
    }

    public void setSSR(String ssr) {
        this.ssr = ssr;
    }

    public String getAntennaGain() {
        return antennaGain;
    }

    public void setAntennaGain(String antennaGain) {
        this.antennaGain = antennaGain;
    }

    public String getTransPower() {
        return transPower;
    }

    public void setTransPower(String transPower) {
        this.transPower = transPower;
    }
}
