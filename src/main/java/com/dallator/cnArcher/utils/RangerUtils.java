package com.dallator.cnArcher.utils;

/**
 * Conversions of cnRanger radio values for display.
 */
public class RangerUtils {

    /**
     * Gives the label of the SM's channel bandwidth, in MHz like the other families ("20MHz").
     * The radio's value may be quoted; one that is no number is returned as received.
     */
    public static String getBandwidth(String value) {
        if (value == null) {
            return "";
        }
        String bandwidth = value.replace("\"", "").trim();
        if (bandwidth.endsWith("MHz")) {
            return bandwidth;
        }
        try {
            double mhz = Double.parseDouble(bandwidth);
            return (mhz == Math.rint(mhz) ? String.valueOf((long) mhz) : String.valueOf(mhz)) + "MHz";
        } catch (NumberFormatException e) {
            return bandwidth;
        }
    }
}
