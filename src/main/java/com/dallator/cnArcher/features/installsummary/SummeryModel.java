package com.dallator.cnArcher.features.installsummary;

/**
 * One row of SummeryAdapter. Status 1 marks a step as done; any other status (2 is used) marks it
 * with a warning.
 */
public class SummeryModel {

    private final String key;
    private final String value;
    private final int status;

    public SummeryModel(String key, String value, int status) {
        this.key = key;
        this.value = value;
        this.status = status;
    }

    public SummeryModel(String key, int status) {
        this(key, null, status);
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public int getStatus() {
        return status;
    }
}
