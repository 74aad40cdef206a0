/*
 * Checks the Play Services location calls under Robolectric. With no provider enabled, the
 * settings check fails with a resolvable RESOLUTION_REQUIRED error, and its resolution starts the
 * location source settings. With GPS enabled, the check's success listener requests fused updates,
 * and a fix simulated through the shadowed LocationManager reaches the callback once the main
 * looper idles. After removeLocationUpdates, a further fix must deliver nothing.
 */
package com.dallator.cnArcher.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

/** The calls LocationActivity makes to get fixes (LocationActivity can't compile yet). */
@RunWith(RobolectricTestRunner.class)
public class LocationUpdatesTest {

    @Test
    public void settingsCheckThenFixFromLocationManagerReachesCallback() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Fine location is granted first, because requesting location updates needs it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locationManager =
                shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // Asks for updates every 10000 ms, and never faster than every 5000 ms.
        LocationRequest request = new LocationRequest().setInterval(10000).setFastestInterval(5000);
        LocationSettingsRequest settings = new LocationSettingsRequest.Builder().addLocationRequest(request).build();

        // No provider on: the check fails with a resolution that opens the location settings.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // One-element arrays let the lambdas store results the test reads afterwards.
        Exception[] failure = new Exception[1];
        LocationServices.getSettingsClient(activity).checkLocationSettings(settings)
                .addOnFailureListener(activity, e -> failure[0] = e);
        // This is asserted right after the listener is added, so the failure must already have
        // been delivered by then.
        assertEquals(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, ((ApiException) failure[0]).getStatusCode());
        ((ResolvableApiException) failure[0]).startResolutionForResult(activity, 1);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // GPS on: the check passes and a fix fed to LocationManager reaches the callback.
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(activity);
        Location[] received = new Location[1];
        LocationCallback callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                received[0] = result.getLastLocation();
            }
        };
        LocationServices.getSettingsClient(activity).checkLocationSettings(settings)
                .addOnSuccessListener(activity, response -> client.requestLocationUpdates(request, callback, null));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(41.9);
        fix.setLongitude(-87.6);
        fix.setTime(System.currentTimeMillis());
        locationManager.simulateLocation(fix);
        // Idling the main looper delivers the pending result. The null looper argument leaves the
        // callback on the calling thread's looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(41.9, received[0].getLatitude(), 1e-9);
        assertEquals(-87.6, received[0].getLongitude(), 1e-9);

        // Removed updates deliver nothing more.
        received[0] = null;
        // received was reset first, so any delivery after removal would show up as non-null.
        client.removeLocationUpdates(callback);
        locationManager.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(received[0]);
    }
}
