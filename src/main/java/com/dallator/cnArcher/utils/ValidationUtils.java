package com.dallator.cnArcher.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

/**
 * Checks of what the installer types in: addresses, ports, URLs, keys and community strings.
 */
public class ValidationUtils {

    private static final Pattern IPV4 = Pattern.compile(
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    private static final Pattern HOST = Pattern.compile(
            "[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*");
    private static final Pattern HEX = Pattern.compile("[0-9A-Fa-f]+");
    /** A WPA2 passphrase: 8 to 63 printable ASCII characters. */
    private static final Pattern WPA2_PASSPHRASE = Pattern.compile("[\\x20-\\x7E]{8,63}");
    /** An SNMP community string: 1 to 32 printable ASCII characters, no spaces. */
    private static final Pattern COMMUNITY = Pattern.compile("[\\x21-\\x7E]{1,32}");
    /** Host of the cloud cnMaestro service; its qa/test/dev instances are subdomains of it. */
    private static final String CLOUD_HOST = "cloud.example";

    /**
     * A dotted IPv4 address such as "169.254.1.1".
     */
    public static boolean isValidIP(String ip) {
        return ip != null && IPV4.matcher(ip).matches();
    }

    /**
     * Returns true when the port is NOT usable (not a number from 1 to 65535): both callers add
     * their error, or refuse to go on, when it returns true.
     */
    public static boolean isValidPort(String port) {
        try {
            int value = Integer.parseInt(port);
            return value < 1 || value > 65535;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /**
     * An http or https URL with a host name or address, e.g. "https://cnmaestro.local:8443/".
     */
    public static boolean isValidUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        try {
            URI uri = new URI(url.trim());
            String scheme = uri.getScheme();
            String host = uri.getHost();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && host != null && HOST.matcher(host).matches();
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * True when the URL points at the cloud cnMaestro service rather than an on-premises server.
     */
    public static boolean isCloudURL(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String value = url.trim();
        if (!value.contains("://")) {
            value = "https://" + value;
        }
        try {
            String host = new URI(value).getHost();
            return host != null && (host.equalsIgnoreCase(CLOUD_HOST)
                    || host.toLowerCase().endsWith("." + CLOUD_HOST));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * A custom PMP key: hexadecimal digits only.
     */
    public static boolean isHexString(String key) {
        return key != null && HEX.matcher(key).matches();
    }

    /**
     * An ePMP WPA2 key: a passphrase of 8 to 63 printable characters, or 64 hexadecimal digits.
     */
    public static boolean isValidWP2Key(String key) {
        return key != null && (WPA2_PASSPHRASE.matcher(key).matches()
                || (key.length() == 64 && isHexString(key)));
    }

    public static boolean validateCommunityString(String community) {
        return community != null && COMMUNITY.matcher(community).matches();
    }

    /**
     * False for no context, or for an activity that is finishing or gone, where no dialog can show.
     */
    public static boolean isValidContext(Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }
}
