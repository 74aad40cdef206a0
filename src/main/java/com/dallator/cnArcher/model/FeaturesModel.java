/*
 * Wraps a features list, reached as getData().getMon8zn().getFeatures(), with an sTime string
 * alongside. Each getter in that chain returns a new empty object when its field is null, so the
 * chain never yields null and an unset model gives an empty list.
 */
package com.dallator.cnArcher.model;

import java.util.ArrayList;

public class FeaturesModel {

    private Data data;
    private String sTime;

    public Data getData() {
        // The fallback is made on every call and never stored, so edits to it are lost; setData
        // must run for a change to stick.
        if (null == data) {
            return new Data();
        }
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

    public class Data {
        private Mon8zn mon8zn;

        public Mon8zn getMon8zn() {
            if (null == mon8zn) {
                return new Mon8zn();
            }
            return mon8zn;
        }

        public void setMon8zn(Mon8zn mon8zn) {
            this.mon8zn = mon8zn;
        }
    }

    public class Mon8zn {
        private ArrayList<String> features;

        public ArrayList<String> getFeatures() {

            if (null == features) {
                return new ArrayList<>();
            }
            return features;
        }

        public void setFeatures(ArrayList<String> features) {
            this.features = features;
        }
    }
}
