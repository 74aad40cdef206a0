package com.dallator.cnArcher.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * The selected bandwidths and frequencies are joined with their toString() and saved; the next
 * scan reprograms the SM only when a freshly read list gives another string.
 */
public class ScanListFingerprintTest {

    private static String fingerprint(String bandwidth, String frequency) {
        BandwidthModel bw = new BandwidthModel();
        bw.setDeviceType("PMP");
        bw.setBand("5.7 GHz");
        bw.setBandwidths(bandwidth);
        bw.setStatus(1);
        FrequencyModel freq = new FrequencyModel();
        freq.setDeviceType("PMP");
        freq.setBand("5.7 GHz");
        freq.setFrequency(frequency);
        freq.setStatus(1);
        return bw + "," + freq + ",";
    }

    @Test
    public void sameSelectionGivesSameStringAndAChangeShows() {
        assertEquals(fingerprint("20MHz", "5745"), fingerprint("20MHz", "5745"));
        assertNotEquals(fingerprint("20MHz", "5745"), fingerprint("10MHz", "5745"));
        assertNotEquals(fingerprint("20MHz", "5745"), fingerprint("20MHz", "5750"));
    }
}
