/*
 * Holds a device's PPPoE session details. The IP address, session status, AC name, service name
 * and session id are strings, and there is also an enabled flag. Setters store values unchanged,
 * so the strings stay null and the flag stays false until they are set. Every accessor is public.
 */
package com.dallator.cnArcher.features.description;

public class PPPoEDetails {

    private String ip;
    private String sessionStatus;
    private String acName;
    private String serviceName;
    private String sessionId;
    private boolean isPPPoEEnabled;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getSessionStatus() {
        return sessionStatus;
    }

    public void setSessionStatus(String sessionStatus) {
        this.sessionStatus = sessionStatus;
    }

    public String getAcName() {
        return acName;
    }

    public void setAcName(String acName) {
        this.acName = acName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public boolean isPPPoEEnabled() {
        return isPPPoEEnabled;
    }

    public void setPPPoEEnabled(boolean PPPoEEnabled) {
        isPPPoEEnabled = PPPoEEnabled;
    }
}
