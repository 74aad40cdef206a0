/*
 * Holds a reply made of a server-time string and a Data part with two flags, exists and status;
 * Data has getters only. toString renders the whole object, nested Data included, as JSON through
 * a new Gson instance.
 */
package com.dallator.cnArcher.model;

import com.google.gson.Gson;

public class ValidateOnboardingKeyResponse {
    private Data data;
    private String sTime;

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

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public static class Data {
        private boolean exists;
        private boolean status;

        public boolean isStatus() {
            return status;
        }

        public boolean isExists() {
            return exists;
        }

    }

}
