// Stand-in for com.google.android.gms.location.LocationSettingsResult (Google Play services, which no machine here has): the status of a
// location settings check.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

public class LocationSettingsResult {
    private final Status status;

    LocationSettingsResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
