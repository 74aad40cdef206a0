// Stand-in for com.google.android.gms.location.SettingsApi (Google Play services, which no machine here has): the location settings check in its
// GoogleApiClient form.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface SettingsApi {
    PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request);
}
