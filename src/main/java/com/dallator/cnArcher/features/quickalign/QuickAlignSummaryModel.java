package com.dallator.cnArcher.features.quickalign;

/**
 * One row of QuickAlignSummaryPageAdapter. Item type 1 is a header, 2 a key/value pair. A status
 * of 2 would mark the value with a warning; no row is built with one.
 */
public class QuickAlignSummaryModel {

    private final int itemType;
    private final String key;
    private final String value;
    private final int status = 1;

    public QuickAlignSummaryModel(int itemType, String key, String value) {
        this.itemType = itemType;
        this.key = key;
        this.value = value;
    }

    public QuickAlignSummaryModel(String key, String value) {
        this(2, key, value);
    }

    public int getItemType() {
        return itemType;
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
