/*
 * Holds one long time value, read through getSTime and set through setSTime.
 */
package com.dallator.cnArcher.model;

public class BaseResult {

    private long sTime;

    public long getSTime() {
        return sTime;
    }

    public void setSTime(long time) {
        sTime = time;
    }
}
