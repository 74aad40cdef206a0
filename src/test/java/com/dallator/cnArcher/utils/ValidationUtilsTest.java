/*
 * Robolectric tests pinning what ValidationUtils returns for IP addresses, ports, URLs, hex
 * strings, isValidWP2Key keys, community strings and dialog contexts, including null and empty
 * input.
 */
package com.dallator.cnArcher.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidationUtilsTest {

    @Test
    public void ipAddress() {
        assertTrue(ValidationUtils.isValidIP("169.254.1.1"));
        assertFalse(ValidationUtils.isValidIP("169.254.1.256"));
        // Both an octet of 256 and an address with only three parts are rejected.
        assertFalse(ValidationUtils.isValidIP("169.254.1"));
        assertFalse(ValidationUtils.isValidIP(null));
    }

    @Test
    public void portCheckIsTrueForAnUnusablePort() {
        assertFalse(ValidationUtils.isValidPort("80"));
        assertTrue(ValidationUtils.isValidPort("0"));
        assertTrue(ValidationUtils.isValidPort("65536"));
        assertTrue(ValidationUtils.isValidPort("http"));
    }

    @Test
    public void urls() {
        assertTrue(ValidationUtils.isValidUrl("https://cnmaestro.local:8443/"));
        assertFalse(ValidationUtils.isValidUrl("https://"));
        assertFalse(ValidationUtils.isValidUrl("ftp://host/"));
        // A domain and a subdomain of it both count as cloud URLs, while a bare IP address does
        // not.
        assertTrue(ValidationUtils.isCloudURL("https://cloud.example/"));
        assertTrue(ValidationUtils.isCloudURL("https://qa.cloud.example/"));
        assertFalse(ValidationUtils.isCloudURL("https://10.0.0.5/"));
    }

    @Test
    public void keysAndCommunityStrings() {
        // Both letter cases are accepted; a 0x prefix or the empty string is rejected.
        assertTrue(ValidationUtils.isHexString("0123456789abcdefABCDEF"));
        assertFalse(ValidationUtils.isHexString("0x12"));
        assertFalse(ValidationUtils.isHexString(""));
        // A nine-character key passes and a five-character one fails.
        assertTrue(ValidationUtils.isValidWP2Key("installer"));
        assertFalse(ValidationUtils.isValidWP2Key("short"));
        assertTrue(ValidationUtils.validateCommunityString("Canopy"));
        // A space in the string, or an empty string, makes it invalid.
        assertFalse(ValidationUtils.validateCommunityString("has space"));
        assertFalse(ValidationUtils.validateCommunityString(""));
    }

    @Test
    public void contextForDialogs() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        assertTrue(ValidationUtils.isValidContext(activity));
        // After finish() the same activity no longer counts as valid, so a finishing activity is
        // refused just as null is.
        activity.finish();
        assertFalse(ValidationUtils.isValidContext(activity));
        assertFalse(ValidationUtils.isValidContext(null));
    }
}
