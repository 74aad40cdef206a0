/*
 * Holds installer settings as plain fields: server type and URL, IDs and onboarding key, country,
 * LAN IP, community string, preferred versions and software URL, and per-family security data.
 * Most settings come in pairs, one for PMP and one whose name ends in EPMP, covering the security
 * type, PSK and AAA configs, bandwidth maps and frequencies. The accessors are direct get/set
 * pairs that store and return references as they are, with two exceptions. setAppVersion fills the
 * app version from the package manager, and the auto-disable flag is stored as text but read as a
 * boolean.
 */
package com.dallator.cnArcher.features.settings;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dallator.cnArcher.CambiumApplication;
import com.dallator.cnArcher.model.PSKConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class CnArcherConfig {

    private String type;
    private String serverType;
    private String serverURL;
    private String cambiumId;
    private String onBoardingKey;
    private String country;
    private String lanIP;
    /**
     * The security type is kept as text, separately for each family.
     */
    private String securityType;
    private String securityTypeEPMP;
    private PSKConfig pskConfig;
    private PSKConfig pskConfigEPMP;
    private AAAExportConfig aaaConfig;
    private AAAExportConfig aaaConfigEPMP;
    private String communityString;
    /**
     * Maps each string key to a list of strings; the getter returns this same map, so callers'
     * changes show up here.
     */
    private HashMap<String, ArrayList<String>> bandwidthsEPMP;
    private HashMap<String, ArrayList<String>> bandwidths;
    private String frequencies;
    private String frequenciesEPMP;
    private String prefVerEPMP;
    private String prefVerPMP;
    /**
     * Raw text; isAutoDisableData turns it into a boolean.
     */
    private String autoDisableData;
    private String prefSwUrl;

    /**
     * Set only by setAppVersion, so it stays null until that call succeeds.
     */
    private String appVersion;

    public void setAppVersion() {
        // Uses the application context, so it can be called without an activity.
        Context context = CambiumApplication.getAppContext();
        try {
            // Reads versionName for this app's own package; flag 0 asks for no extra package
            // details.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
    public String getAppVersion() {
        return appVersion;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }

    public String getServerURL() {
        return serverURL;
    }

    public void setServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    public String getCambiumId() {
        return cambiumId;
    }

    public void setCambiumId(String cambiumId) {
        this.cambiumId = cambiumId;
    }

    public String getOnBoardingKey() {
        return onBoardingKey;
    }

    public void setOnBoardingKey(String onBoardingKey) {
        this.onBoardingKey = onBoardingKey;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLanIP() {
        return lanIP;
    }

    public void setLanIP(String lanIP) {
        this.lanIP = lanIP;
    }

    public String getSecurityType() {
        return securityType;
    }

    public void setSecurityType(String securityType) {
        this.securityType = securityType;
    }

    public String getSecurityTypeEPMP() {
        return securityTypeEPMP;
    }

    public void setSecurityTypeEPMP(String securityTypeEPMP) {
        this.securityTypeEPMP = securityTypeEPMP;
    }

    public PSKConfig getPskConfig() {
        return pskConfig;
    }

    public void setPskConfig(PSKConfig pskConfig) {
        this.pskConfig = pskConfig;
    }

    public PSKConfig getPskConfigEPMP() {
        return pskConfigEPMP;
    }

    public void setPskConfigEPMP(PSKConfig pskConfigEPMP) {
        this.pskConfigEPMP = pskConfigEPMP;
    }

    public AAAExportConfig getAaaConfig() {
        return aaaConfig;
    }

    public void setAaaConfig(AAAExportConfig aaaConfig) {
        this.aaaConfig = aaaConfig;
    }

    public AAAExportConfig getAaaConfigEPMP() {
        return aaaConfigEPMP;
    }

    public void setAAAConfigEPMP(AAAExportConfig aaaConfigEPMP) {
        this.aaaConfigEPMP = aaaConfigEPMP;
    }

    public String getCommunityString() {
        return communityString;
    }

    public void setCommunityString(String communityString) {
        this.communityString = communityString;
    }

    /**
     * Returns the stored map itself, not a copy.
     */
    public HashMap<String, ArrayList<String>> getBandwidthsEPMP() {
        return bandwidthsEPMP;
    }

    /**
     * Stores the caller's map reference as it is.
     */
    public void setBandwidthsEPMP(HashMap<String, ArrayList<String>> bandwidthsEPMP) {
        this.bandwidthsEPMP = bandwidthsEPMP;
    }

    public HashMap<String, ArrayList<String>> getBandwidths() {
        return bandwidths;
    }

    public void setBandwidths(HashMap<String, ArrayList<String>> bandwidths) {
        this.bandwidths = bandwidths;
    }

    public String getFrequencies() {
        return frequencies;
    }

    public void setFrequencies(String frequencies) {
        this.frequencies = frequencies;
    }

    public String getFrequenciesEPMP() {
        return frequenciesEPMP;
    }

    public void setFrequenciesEPMP(String frequenciesEPMP) {
        this.frequenciesEPMP = frequenciesEPMP;
    }

    public String getPrefVerPMP() {
        return prefVerPMP;
    }

    public void setPrefVerPMP(String prefVerPMP) {
        this.prefVerPMP = prefVerPMP;
    }

    public String getPrefVerEPMP() {
        return prefVerEPMP;
    }

    public void setPrefVerEPMP(String prefVerEPMP) {
        this.prefVerEPMP = prefVerEPMP;
    }

    /**
     * True only for "yes" in any case, such as "YES" or "Yes"; "true", "1" and null all give
     * false, and null cannot throw because the call is made on the literal.
     */
    public boolean isAutoDisableData() {
        return "yes".equalsIgnoreCase(autoDisableData);
    }

    /**
     * The raw text is kept, and any value other than "yes" reads as false.
     */
    public void setAutoDisableData(String autoDisableData) {
        this.autoDisableData = autoDisableData;
    }

    public void setPrefSwUrl(String prefSwUrl) {
        this.prefSwUrl = prefSwUrl;
    }
}
