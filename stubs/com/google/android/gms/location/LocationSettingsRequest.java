// Stand-in for com.google.android.gms.location.LocationSettingsRequest (Google Play services, which no machine here has): the requests whose
// settings are checked; any enabled location provider satisfies them here.
package com.google.android.gms.location;

public class LocationSettingsRequest {
    private LocationSettingsRequest() {
    }

    public static class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
