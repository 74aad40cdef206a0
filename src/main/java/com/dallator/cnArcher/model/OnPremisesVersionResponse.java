/*
 * Holds a version reply: a Data with five string fields, active, os1, os1_patch, os2 and
 * os2_patch, plus an sTime string. Data has only getters, so its values are null unless written
 * directly into its fields.
 */
package com.dallator.cnArcher.model;

public class OnPremisesVersionResponse {
    private Data data;
    private String sTime;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public class Data {
        private String active;
        private String os1;
        private String os1_patch;
        private String os2_patch;
        private String os2;

        public String getOs2_patch() {
            return os2_patch;
        }

        public String getActive() {
            return active;
        }

        public String getOs1() {
            return os1;
        }

        public String getOs1_patch() {
            return os1_patch;
        }

        public String getOs2() {
            return os2;
        }
    }
}
