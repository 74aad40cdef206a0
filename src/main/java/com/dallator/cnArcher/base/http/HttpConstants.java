/*
 * Holds shared HTTP settings: the connect and read timeout, the text encoding, relative paths for
 * the device query and geocoding, and the geocoding host.
 */
package com.dallator.cnArcher.base.http;

public class HttpConstants {

    private HttpConstants() {
        throw new IllegalStateException("Utility class");
    }

    public static final int TIMEOUT = 10 * 1000; // millis = 10sec
    public static final String ENCODING = "UTF-8";
    public static final String QUERY_URL = "query.cgi";
    public static final String CURRENT_DNS_PRIMARY = "CurrentDNSPrimary";
    /**
     * Already carries a query string, so HttpHelper.geocode appends the address with "&" rather
     * than "?".
     */
    public static final String GEOCODE_URL = "maps/api/geocode/json?key=YOUR_GOOGLE_MAPS_API_KEY";
    public static final String GOOGLE_MAP_API = "https://maps.googleapis.com/";

}
