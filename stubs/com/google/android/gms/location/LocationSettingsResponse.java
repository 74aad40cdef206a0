// Stand-in for com.google.android.gms.location.LocationSettingsResponse (Google Play services, which no machine here has): the location settings
// check passed.
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
