package com.dallator.cnArcher.features.settings;

/**
 * AAA security settings as they appear in an exported configuration file. The field names are the
 * JSON keys. Types and phases are kept as their export names ("mac_hyphen", "eapttls", "PAP", ...).
 */
public class AAAExportConfig {

    private String aaaType;
    private String username;
    private String password;
    private String phase1;
    private String phase2;
    private String identity;
    private String realm;
    private boolean realmEnabled;

    public String getAaaType() {
        return aaaType;
    }

    public void setAaaType(String aaaType) {
        this.aaaType = aaaType;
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

    public String getPhase1() {
        return phase1;
    }

    public void setPhase1(String phase1) {
        this.phase1 = phase1;
    }

    public String getPhase2() {
        return phase2;
    }

    public void setPhase2(String phase2) {
        this.phase2 = phase2;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public boolean isRealmEnabled() {
        return realmEnabled;
    }

    public void setRealmEnabled(boolean realmEnabled) {
        this.realmEnabled = realmEnabled;
    }
}
