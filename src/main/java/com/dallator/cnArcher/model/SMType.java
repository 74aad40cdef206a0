/*
 * Names four device families plus an UNKNOWN value.
 */
package com.dallator.cnArcher.model;

public enum SMType {
    PMP, ePMP, PTP, cnRanger, UNKNOWN
}
