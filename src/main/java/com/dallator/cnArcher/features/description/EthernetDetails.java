/*
 * Holds a device's Ethernet settings as strings: speed, IP address, subnet mask, gateway, DNS,
 * mode and duplex. The first five accessors are package-private, so only this package can use
 * them, while the mode and duplex accessors are public. Values are stored as given, with no
 * parsing or checks, and stay null until set.
 */
package com.dallator.cnArcher.features.description;

public class EthernetDetails {

    private String speed;
    private String ip;
    private String subnetMask;
    private String gateway;
    private String dns;
    private String mode;
    private String duplex;

    String getSpeed() {
        return speed;
    }

    void setSpeed(String speed) {
        this.speed = speed;
    }

    String getIp() {
        return ip;
    }

    void setIp(String ip) {
        this.ip = ip;
    }

    String getSubnetMask() {
        return subnetMask;
    }

    void setSubnetMask(String subnetMask) {
        this.subnetMask = subnetMask;
    }

    String getGateway() {
        return gateway;
    }

    void setGateway(String gateway) {
        this.gateway = gateway;
    }

    String getDns() {
        return dns;
    }

    void setDns(String dns) {
        this.dns = dns;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getDuplex() {
        return duplex;
    }

    public void setDuplex(String duplex) {
        this.duplex = duplex;
    }

}
