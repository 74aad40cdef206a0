/*
 * Reports whether a location update succeeded, or the reason it failed.
 */
package com.dallator.cnArcher.features.onboard;

public interface LocationUpdateCallback {
    void onLocationNotUpdated(String reason);

    void onLocationUpdated();
}
