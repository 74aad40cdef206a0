/*
 * Holds a job-creation response: a Data part with job id, success flag and display id, plus an
 * sTime kept as a String. Data exposes getters only.
 */
package com.dallator.cnArcher.model;

public class CreateJobResponse {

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

    public static class Data {
        private long jobID;
        private boolean success;
        private long displayID;

        public long getJobID() {
            return jobID;
        }

        public boolean isSuccess() {
            return success;
        }

        public long getDisplayID() {
            return displayID;
        }
    }
}
