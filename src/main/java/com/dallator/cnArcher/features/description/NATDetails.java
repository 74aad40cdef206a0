package com.dallator.cnArcher.features.description;

/**
 * NAT values of the SM, kept as display strings. The string fields stay null until they are read.
 */
public class NATDetails {

    private String ip;
    private String subnet;
    private String gateway;
    private String dns;
    private String dhcpStatus;
    private boolean isNatEnabled;

    public NATDetails(boolean natEnabled) {
        isNatEnabled = natEnabled;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getSubnet() {
        return subnet;
    }

    public void setSubnet(String subnet) {
        this.subnet = subnet;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getDns() {
        return dns;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    public String getDhcpStatus() {
        return dhcpStatus;
    }

    public void setDhcpStatus(String dhcpStatus) {
        this.dhcpStatus = dhcpStatus;
    }

    public boolean isNatEnabled() {
        return isNatEnabled;
    }

    public void setNatEnabled(boolean natEnabled) {
        isNatEnabled = natEnabled;
    }
}
