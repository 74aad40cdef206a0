// Stand-in for com.google.android.gms.location.LocationServices (Google Play services, which no machine here has): the entry points to the
// location stand-ins, which work on Android's own LocationManager.
package com.google.android.gms.location;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;

public class LocationServices {
    public static final Api API = new Api();

    public static final SettingsApi SettingsApi = (client, request) ->
            new PendingResult<>(new LocationSettingsResult(SettingsClient.check(client.getContext())));

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static SettingsClient getSettingsClient(Activity activity) {
        return new SettingsClient(activity);
    }
}
