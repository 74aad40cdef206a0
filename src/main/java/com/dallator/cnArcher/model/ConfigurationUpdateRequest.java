/*
 * A request body whose toString serialises every field to JSON with Gson. limit, state and error
 * start at 0, 1 and false, and are sent with those values because no setter changes them. Each
 * TargetsData carries a name and a shared flag that starts false.
 */
package com.dallator.cnArcher.model;

import com.google.gson.Gson;

public class ConfigurationUpdateRequest {

    private int limit = 0;
    private int state = 1;
    private boolean error = false;
    private String[] devices;
    private String eType;
    private String[] targets;
    private TargetsData[] targetsData;
    private String note;
    private String desc;

    public void setNote(String note) {
        this.note = note;
    }

    public void setDevices(String[] devices) {
        this.devices = devices;
    }

    public void setEType(String type) {
        this.eType = type;
    }

    public void setTargets(String[] targets) {
        this.targets = targets;
    }

    public TargetsData[] getTargetsData() {
        return targetsData;
    }

    public void setTargetsData(TargetsData[] targetsData) {
        this.targetsData = targetsData;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public static class TargetsData {
        private String name;


        /**
         * No method writes shared, so it always serialises as false.
         */
        private boolean shared = false;

        public TargetsData(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    @Override
    public String toString() {
        // Gson reads the private fields by reflection and, with default settings, omits fields
        // that are still null.
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
