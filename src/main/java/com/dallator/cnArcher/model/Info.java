/*
 * Groups one device record into six nested sections named Sys, Cfg, Mgmt, Net, Radio and
 * Onboarding, plus a top-level string sn. Each section is a plain holder with one getter and
 * setter per field and no logic between them, and every class here except DeviceInfo extends the
 * data-binding BaseObservable. Most fields are typed Object, so they hold whatever the filling
 * code stores, and callers must check the runtime type before casting. Sections start null and
 * stay so until set, because no getter supplies a default.
 */
package com.dallator.cnArcher.model;

import androidx.databinding.BaseObservable;

import java.util.List;

/**
 * BaseObservable lets data-binding layouts observe this object, but a bound view refreshes only
 * when notifyChange or notifyPropertyChanged is called, and none of the setters in this file call
 * either.
 */
public class Info extends BaseObservable {

    /**
     * Each section getter returns null until its setter runs, so chained calls such as
     * getSys().isOnline() need a null check first.
     */
    private Sys sys;

    private Cfg cfg;

    private Mgmt mgmt;

    /**
     * sn is the only top-level field that is not a section object.
     */
    private String sn;

    private Net net;

    private Radio radio;

    private Onboarding onboarding;

    /**
     * Returns the stored section itself, not a copy, so edits made through it are seen by every
     * other holder of this Info.
     */
    public Onboarding getOnboarding() {
        return onboarding;
    }

    public void setOnboarding(Onboarding onboarding) {
        this.onboarding = onboarding;
    }

    public Radio getRadio() {
        return radio;
    }

    /**
     * Replaces the whole Radio section at once; nothing merges the new instance with the previous
     * one field by field.
     */
    public void setRadio(Radio radio) {
        this.radio = radio;
    }

    public Net getNet() {
        return net;
    }

    public void setNet(Net net) {
        this.net = net;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public Mgmt getMgmt() {
        return mgmt;
    }

    public void setMgmt(Mgmt mgmt) {
        this.mgmt = mgmt;
    }

    public Cfg getCfg() {
        return cfg;
    }

    public void setCfg(Cfg cfg) {
        this.cfg = cfg;
    }

    public Sys getSys() {
        return sys;
    }

    public void setSys(Sys sys) {
        this.sys = sys;
    }

    /**
     * Only online is a primitive here; the other seven fields are Object and null until set, so a
     * missing online value reads as false and cannot be told apart from an explicit false.
     */
    public static class Sys extends BaseObservable {

        private Object dMil;

        private Object cTime;

        private Object nosta;

        private Object temperature;

        private Object upTime;

        private Object prodName;

        private boolean online;

        private Object dnTime;

        /**
         * Accessors capitalise the field's first letter, so dMil becomes getDMil, and java.beans
         * introspection reports the property as DMil, not dMil, because its first two letters are
         * capitals.
         */
        public Object getDMil() {
            return dMil;
        }

        public void setDMil(Object dMil) {
            this.dMil = dMil;
        }

        public Object getCTime() {
            return cTime;
        }

        public void setCTime(Object cTime) {
            this.cTime = cTime;
        }

        public Object getNosta() {
            return nosta;
        }

        public void setNosta(Object nosta) {
            this.nosta = nosta;
        }

        public Object getTemperature() {
            return temperature;
        }

        public void setTemperature(Object temperature) {
            this.temperature = temperature;
        }

        public Object getUpTime() {
            return upTime;
        }

        public void setUpTime(Object upTime) {
            this.upTime = upTime;
        }

        /**
         * Named with is because the field is a primitive boolean, so bean-style lookups of the
         * online property find isOnline rather than getOnline.
         */
        public boolean isOnline() {
            return online;
        }

        public void setOnline(boolean online) {
            this.online = online;
        }

        public Object getDnTime() {
            return dnTime;
        }

        public void setDnTime(Object dnTime) {
            this.dnTime = dnTime;
        }

        public Object getProdName() {
            return prodName;
        }

        public void setProdName(Object prodName) {
            this.prodName = prodName;
        }
    }

    /**
     * All eight fields are Object and null until set; nothing here checks their type, range or
     * format, so values pass through exactly as stored.
     */
    public static class Cfg extends BaseObservable {

        private Object authType;

        private Object maxrange;

        private Object country;

        private Object region;

        private Object gain;

        private Object name;

        private Object colorCode;

        private Object tddRatio;

        public Object getTddRatio() {
            return tddRatio;
        }

        public void setTddRatio(Object tddRatio) {
            this.tddRatio = tddRatio;
        }

        public Object getColorCode() {
            return colorCode;
        }

        public void setColorCode(Object colorCode) {
            this.colorCode = colorCode;
        }

        public Object getAuthType() {
            return authType;
        }

        public void setAuthType(Object authType) {
            this.authType = authType;
        }

        /**
         * The lowercase r makes the bean property maxrange, so a lookup under the camel-case name
         * maxRange would not match.
         */
        public Object getMaxrange() {
            return maxrange;
        }

        public void setMaxrange(Object maxrange) {
            this.maxrange = maxrange;
        }

        public Object getRegion() {
            return region;
        }

        public void setRegion(Object region) {
            this.region = region;
        }

        public Object getCountry() {
            return country;
        }

        public void setCountry(Object country) {
            this.country = country;
        }

        public Object getGain() {
            return gain;
        }

        public void setGain(Object gain) {
            this.gain = gain;
        }

        public Object getName() {
            return name;
        }

        public void setName(Object name) {
            this.name = name;
        }
    }

    /**
     * Holds seven Object fields and two lists whose element type is unknown; all nine are null
     * until their setters run.
     */
    public static class Mgmt extends BaseObservable {

        private Object vlan;

        private Object actSw;

        private Object inSw;

        private Object hw;

        private Object fpgaType;

        private Object boardType;

        private Object da;

        /**
         * As a List<?>, elements can be read only as Object and only null can be added, so callers
         * change the contents by passing a new list to setLastUpd.
         */
        private List<?> lastUpd;

        private List<?> lastCfg;

        public Object getVlan() {
            return vlan;
        }

        public void setVlan(Object vlan) {
            this.vlan = vlan;
        }

        public Object getFpgaType() {
            return fpgaType;
        }

        public void setFpgaType(Object fpgaType) {
            this.fpgaType = fpgaType;
        }

        public Object getBoardType() {
            return boardType;
        }

        public void setBoardType(Object boardType) {
            this.boardType = boardType;
        }

        public Object getDa() {
            return da;
        }

        public void setDa(Object da) {
            this.da = da;
        }

        public Object getInSw() {
            return inSw;
        }

        public void setInSw(Object inSw) {
            this.inSw = inSw;
        }

        public Object getActSw() {
            return actSw;
        }

        public void setActSw(Object actSw) {
            this.actSw = actSw;
        }

        public Object getHw() {
            return hw;
        }

        public void setHw(Object hw) {
            this.hw = hw;
        }

        /**
         * Returns the stored list itself, so a caller that removes or reorders elements changes
         * what every later call sees.
         */
        public List<?> getLastUpd() {
            return lastUpd;
        }

        /**
         * Stores the given list without copying, so later changes the caller makes to that list
         * also appear here; passing null clears it.
         */
        public void setLastUpd(List<?> lastUpd) {
            this.lastUpd = lastUpd;
        }

        public List<?> getLastCfg() {
            return lastCfg;
        }

        public void setLastCfg(List<?> lastCfg) {
            this.lastCfg = lastCfg;
        }
    }

    /**
     * Six Object fields, all null until set; addresses and masks are stored as given and never
     * parsed or checked here.
     */
    public static class Net extends BaseObservable {

        private Object status;

        private Object ip;

        private Object dnsip2;

        private Object dnsip;

        private Object gwip;

        private Object mask;

        public Object getStatus() {
            return status;
        }

        public void setStatus(Object status) {
            this.status = status;
        }

        public Object getDnsip2() {
            return dnsip2;
        }

        public void setDnsip2(Object dnsip2) {
            this.dnsip2 = dnsip2;
        }

        public Object getDnsip() {
            return dnsip;
        }

        public void setDnsip(Object dnsip) {
            this.dnsip = dnsip;
        }

        public Object getGwip() {
            return gwip;
        }

        public void setGwip(Object gwip) {
            this.gwip = gwip;
        }

        public Object getMask() {
            return mask;
        }

        public void setMask(Object mask) {
            this.mask = mask;
        }

        public Object getIp() {
            return ip;
        }

        public void setIp(Object ip) {
            this.ip = ip;
        }
    }

    /**
     * The largest section, with thirty Object fields, most in ul and dl pairs, each null until
     * set. No field is derived from another, so a Per value is stored as supplied and not computed
     * from its packet counts; keeping them consistent is up to the code that fills them.
     */
    public static class Radio extends BaseObservable {

        private Object chWidth;

        private Object height;

        private Object ulCapDropPkts;

        private Object dlCapDropPkts;

        private Object ulErrPkts;

        private Object dlErrPkts;

        /**
         * Stored separately from ulCapDropPkts and ulPkts, so setting one leaves the others
         * unchanged.
         */
        private Object ulCapDropPktsPer;

        private Object dlCapDropPktsPer;

        private Object ulErrPktsPer;

        private Object dlErrPktsPer;

        private Object ulPktLossPer;

        private Object dlPktLossPer;

        private Object dlPkts;

        private Object ulPkts;

        private Object rfFreq;

        private Object dfsSts;

        private Object ulRSSI;

        private Object dlRSSI;

        /**
         * One of the few radio fields with no ul counterpart.
         */
        private Object dlRSSIImbalance;

        private Object ulSessionRate;

        private Object dlSessionRate;

        private Object txPower;

        private Object dlFrmUtil;

        private Object ulFrmUtil;

        private Object syncState;

        private Object syncSource;

        private Object framePeriod;

        private Object dropCount;

        private Object ulTPut;

        private Object dlTPut;

        public Object getDlSessionRate() {
            return dlSessionRate;
        }

        public void setDlSessionRate(Object dlSessionRate) {
            this.dlSessionRate = dlSessionRate;
        }

        public Object getUlRSSI() {
            return ulRSSI;
        }

        public void setUlRSSI(Object ulRSSI) {
            this.ulRSSI = ulRSSI;
        }

        public Object getDlRSSIImbalance() {
            return dlRSSIImbalance;
        }

        public void setDlRSSIImbalance(Object dlRSSIImbalance) {
            this.dlRSSIImbalance = dlRSSIImbalance;
        }

        public Object getDlRSSI() {
            return dlRSSI;
        }

        public void setDlRSSI(Object dlRSSI) {
            this.dlRSSI = dlRSSI;
        }

        public Object getUlSessionRate() {
            return ulSessionRate;
        }

        public void setUlSessionRate(Object ulSessionRate) {
            this.ulSessionRate = ulSessionRate;
        }

        public Object getDlTPut() {
            return dlTPut;
        }

        public void setDlTPut(Object dlTPut) {
            this.dlTPut = dlTPut;
        }

        public Object getUlTPut() {
            return ulTPut;
        }

        public void setUlTPut(Object ulTPut) {
            this.ulTPut = ulTPut;
        }

        public Object getDropCount() {
            return dropCount;
        }

        public void setDropCount(Object dropCount) {
            this.dropCount = dropCount;
        }

        public Object getFramePeriod() {
            return framePeriod;
        }

        public void setFramePeriod(Object framePeriod) {
            this.framePeriod = framePeriod;
        }

        public Object getSyncState() {
            return syncState;
        }

        public void setSyncState(Object syncState) {
            this.syncState = syncState;
        }

        public Object getSyncSource() {
            return syncSource;
        }

        public void setSyncSource(Object syncSource) {
            this.syncSource = syncSource;
        }

        public Object getUlFrmUtil() {
            return ulFrmUtil;
        }

        public void setUlFrmUtil(Object ulFrmUtil) {
            this.ulFrmUtil = ulFrmUtil;
        }

        public Object getDlFrmUtil() {
            return dlFrmUtil;
        }

        public void setDlFrmUtil(Object dlFrmUtil) {
            this.dlFrmUtil = dlFrmUtil;
        }

        public Object getHeight() {
            return height;
        }

        public void setHeight(Object height) {
            this.height = height;
        }

        public Object getChWidth() {
            return chWidth;
        }

        public void setChWidth(Object chWidth) {
            this.chWidth = chWidth;
        }

        public Object getRfFreq() {
            return rfFreq;
        }

        public void setRfFreq(Object rfFreq) {
            this.rfFreq = rfFreq;
        }

        public Object getUlCapDropPktsPer() {
            return ulCapDropPktsPer;
        }

        public void setUlCapDropPktsPer(Object ulCapDropPktsPer) {
            this.ulCapDropPktsPer = ulCapDropPktsPer;
        }

        public Object getDlCapDropPktsPer() {
            return dlCapDropPktsPer;
        }

        public void setDlCapDropPktsPer(Object dlCapDropPktsPer) {
            this.dlCapDropPktsPer = dlCapDropPktsPer;
        }

        public Object getUlErrPktsPer() {
            return ulErrPktsPer;
        }

        public void setUlErrPktsPer(Object ulErrPktsPer) {
            this.ulErrPktsPer = ulErrPktsPer;
        }

        public Object getDlErrPktsPer() {
            return dlErrPktsPer;
        }

        public void setDlErrPktsPer(Object dlErrPktsPer) {
            this.dlErrPktsPer = dlErrPktsPer;
        }

        public Object getUlPktLossPer() {
            return ulPktLossPer;
        }

        public void setUlPktLossPer(Object ulPktLossPer) {
            this.ulPktLossPer = ulPktLossPer;
        }

        public Object getDlPktLossPer() {
            return dlPktLossPer;
        }

        public void setDlPktLossPer(Object dlPktLossPer) {
            this.dlPktLossPer = dlPktLossPer;
        }

        public Object getDlErrPkts() {
            return dlErrPkts;
        }

        public void setDlErrPkts(Object dlErrPkts) {
            this.dlErrPkts = dlErrPkts;
        }

        public Object getUlErrPkts() {
            return ulErrPkts;
        }

        public void setUlErrPkts(Object ulErrPkts) {
            this.ulErrPkts = ulErrPkts;
        }

        public Object getDlCapDropPkts() {
            return dlCapDropPkts;
        }

        public void setDlCapDropPkts(Object dlCapDropPkts) {
            this.dlCapDropPkts = dlCapDropPkts;
        }

        public Object getUlCapDropPkts() {
            return ulCapDropPkts;
        }

        public void setUlCapDropPkts(Object ulCapDropPkts) {
            this.ulCapDropPkts = ulCapDropPkts;
        }

        public Object getDlPkts() {
            return dlPkts;
        }

        public void setDlPkts(Object dlPkts) {
            this.dlPkts = dlPkts;
        }

        public Object getUlPkts() {
            return ulPkts;
        }

        public void setUlPkts(Object ulPkts) {
            this.ulPkts = ulPkts;
        }

        public Object getTxPower() {
            return txPower;
        }

        public void setTxPower(Object txPower) {
            this.txPower = txPower;
        }

        public Object getDfsSts() {
            return dfsSts;
        }

        public void setDfsSts(Object dfsSts) {
            this.dfsSts = dfsSts;
        }
    }

    /**
     * Mixes untyped Object fields with typed ones: lastTS, state, mode, flag, redableStateIcon and
     * redableStateColor are primitives that read as 0 or false until set, while username, userId,
     * device and redableState start null. Only the three redable fields are public, so they can be
     * read and written with or without their accessors.
     */
    public static class Onboarding extends BaseObservable {

        /**
         * The four cfg and sw fields are Object, unlike the typed fields below, so their contents
         * are whatever the filling code stores.
         */
        private Object cfgMsg;

        private Object cfgState;

        private Object swMsg;

        private Object swState;

        /**
         * An unset lastTS reads as 0 rather than null.
         */
        private long lastTS;

        /**
         * Reads 0 until set, which cannot be told apart from an explicitly stored 0; this class
         * gives no meaning to any value.
         */
        private int state;

        private String username;

        private String userId;

        /**
         * Primitive, so it reads false until setFlag(true) runs.
         */
        private boolean flag;

        /**
         * Reads 0 until set, like state.
         */
        private int mode;

        /**
         * Null until setDevice runs, so callers of getDevice must check for null before reading
         * getEType.
         */
        private DeviceInfo device;

        /**
         * Public as well as having accessors, so other code may assign it directly without going
         * through setRedableState.
         */
        public String redableState;

        public int redableStateIcon;

        public int redableStateColor;

        /**
         * Returns the int as stored; an unset icon reads as 0.
         */
        public int getRedableStateIcon() {
            return redableStateIcon;
        }

        public void setRedableStateIcon(int redableStateIcon) {
            this.redableStateIcon = redableStateIcon;
        }

        public int getRedableStateColor() {
            return redableStateColor;
        }

        public void setRedableStateColor(int redableStateColor) {
            this.redableStateColor = redableStateColor;
        }

        public String getRedableState() {
            return redableState;
        }

        public void setRedableState(String redableState) {
            this.redableState = redableState;
        }

        public DeviceInfo getDevice() {
            return device;
        }

        public void setDevice(DeviceInfo device) {
            this.device = device;
        }

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public boolean isFlag() {
            return flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public Object getCfgMsg() {
            return cfgMsg;
        }

        public void setCfgMsg(Object cfgMsg) {
            this.cfgMsg = cfgMsg;
        }

        public Object getCfgState() {
            return cfgState;
        }

        public void setCfgState(Object cfgState) {
            this.cfgState = cfgState;
        }

        public Object getSwMsg() {
            return swMsg;
        }

        public void setSwMsg(Object swMsg) {
            this.swMsg = swMsg;
        }

        public Object getSwState() {
            return swState;
        }

        public void setSwState(Object swState) {
            this.swState = swState;
        }

        public long getLastTS() {
            return lastTS;
        }

        public void setLastTS(long lastTS) {
            this.lastTS = lastTS;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        /**
         * The only class in this file that does not extend BaseObservable; its one field is
         * exposed as getEType and setEType, with a capital E.
         */
        public static class DeviceInfo {

            private String eType;

            public String getEType() {
                return eType;
            }

            public void setEType(String eType) {
                this.eType = eType;
            }
        }
    }
}
