/*
 * Holds a job status reply: an sTime string and a Data whose array of Devices each carry string
 * fields, an int state and a nested Info. Devices has only getters, so its values are filled by
 * writing its fields directly, and toString turns the whole tree back into JSON.
 */
package com.dallator.cnArcher.model;

import com.google.gson.Gson;

public class JobStatusResponse {

    private String sTime;
    /**
     * getData returns null when unset, unlike FeaturesModel's getters, which substitute empty
     * objects.
     */
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public String getSTime() {
        return sTime;
    }

    public void setSTime(String sTime) {
        this.sTime = sTime;
    }

    /**
     * Builds a new Gson on each call and serializes this object with its Data, every Devices entry
     * and their nested Info; Gson's defaults leave null fields out, so an object with neither
     * sTime nor data set prints as {}.
     */
    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public class Data {
        private Devices[] devices;

        public Devices[] getDevices() {
            return devices;
        }

        public void setDevices(Devices[] devices) {
            this.devices = devices;
        }
    }

    public class Devices {
        private String devMsg;
        private String eType;
        /**
         * Kept as a String here, while Info.Sys stores its online value as a boolean; the two are
         * not linked.
         */
        private String online;
        private String nid;
        private String mac;
        private String tid;
        private String mode;
        private String devSts;
        /**
         * Primitive int, so it reads 0 when the reply has no value for it.
         */
        private int state;
        private String id;
        private String isMgd;
        private String ts;
        private Info info;
        private String mcid;

        public String getMcid() {
            return mcid;
        }

        public String getDevMsg() {
            return devMsg;
        }

        /**
         * Lowercase e after get, unlike getEType in Info.Onboarding.DeviceInfo.
         */
        public String geteType() {
            return eType;
        }

        public String getNid() {
            return nid;
        }

        public String getMac() {
            return mac;
        }

        public String getTid() {
            return tid;
        }

        public String getMode() {
            return mode;
        }

        public String getDevSts() {
            return devSts;
        }

        public String getOnline() {
            return online;
        }

        public int getState() {
            return state;
        }

        public String getId() {
            return id;
        }

        public String getIsMgd() {
            return isMgd;
        }

        public Info getInfo() {
            return info;
        }

        public String getTs() {
            return ts;
        }
    }
}
