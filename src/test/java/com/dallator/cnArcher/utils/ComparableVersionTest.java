/*
 * Unit tests pinning how ComparableVersion orders version strings: numeric parts compare by value,
 * a trailing zero part changes nothing, product text around the version is ignored, and an empty
 * string or null ranks below a real version.
 */
package com.dallator.cnArcher.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ComparableVersionTest {

    /**
     * Integer.signum folds any compareTo result to -1, 0 or 1, so the assertions do not depend on
     * its magnitude.
     */
    private static int compare(String a, String b) {
        return Integer.signum(new ComparableVersion(a).compareTo(new ComparableVersion(b)));
    }

    @Test
    public void numericPartsCompareAsNumbers() {
        assertEquals(-1, compare("15.2", "16.1"));
        assertEquals(1, compare("15.10", "15.2"));
        assertEquals(-1, compare("3.5.1", "3.5.2"));
        assertEquals(-1, compare("2.2.0-r5", "2.2.0-r42"));
        assertEquals(-1, compare("2.4.1-a27", "3.0.0-a42"));
        assertEquals(0, compare("15.2", "15.2.0"));
    }

    @Test
    public void productTextAroundTheVersionIsSkipped() {
        assertEquals(-1, compare("CANOPY 15.1.1 SM-DES", "15.2"));
        assertEquals(0, compare("CANOPY 16.1 SM-DES", "16.1"));
        assertEquals(0, compare("cnArcher 1.6.16", "1.6.16"));
        assertEquals(1, compare("cnArcher 1.6.17", "cnArcher 1.6.16"));
    }

    @Test
    public void emptyOrMissingVersionIsLowest() {
        assertEquals(-1, compare("", "cnArcher 1.6.16"));
        assertTrue(new ComparableVersion("15.2").compareTo(null) > 0);
    }
}
