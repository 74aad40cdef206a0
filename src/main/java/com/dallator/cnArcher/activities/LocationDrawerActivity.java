package com.dallator.cnArcher.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.utils.InstallerLog;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;

/**
 * The drawer screens' LocationActivity: delivers fused location fixes to subclasses through
 * onLocationUpdate. Updates are requested in onStart and removed in onStop, and only on devices that
 * report GPS.
 */
public abstract class LocationDrawerActivity extends BaseDrawerActivity {

// -------------------------- STATIC FIELDS --------------------------

    /**
     * Not 1, 2 or 100: subclasses take those request codes before calling super.onActivityResult.
     */
    private static final int REQUEST_CHECK_SETTINGS = 3;
    /**
     * Used only to match this class's own location permission requests in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 68;

    /**
     * Updates are requested every 10000 ms and accepted as often as every 5000 ms (10000 / 2).
     */
    private static final int UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    private static final int FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    private static final String KEY_LOCATION = "location";

    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;

    private LocationRequest mLocationRequest;

    private LocationSettingsRequest mLocationSettingsRequest;
// ------------------------------ FIELDS ------------------------------

    private LocationCallback mLocationCallback;
    protected Location location;

// -------------------------- OTHER METHODS --------------------------

    public abstract void onLocationUpdate(Location location);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the subclass's own onCreate body continues, so onLocationUpdate can be
        // called before subclass fields are set up.
        updateValuesFromBundle(savedInstanceState);
        // Without GPS these clients stay null. startLocationUpdates returns early and
        // stopLocationUpdates null-checks for that reason.
        if (hasGPS()) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            mSettingsClient = LocationServices.getSettingsClient(this);

            createLocationCallback();
            // The request must exist before the settings request is built, because the builder
            // reads mLocationRequest.
            createLocationRequest();
            buildLocationSettingsRequest();
        }
    }

    /**
     * Updates fields based on data stored in the bundle.
     *
     * @param savedInstanceState The activity state saved in the Bundle.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.keySet().contains(KEY_LOCATION)) {
                location = savedInstanceState.getParcelable(KEY_LOCATION);

                // The key is written even when no fix was ever received, so this can pass null to
                // onLocationUpdate.
                onLocationUpdate(location);
            }
        }
    }

    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void createLocationCallback() {
        mLocationCallback = new LocationCallback() {

            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                InstallerLog.i(TAG, "onLocationResult");

                // Only the most recent fix in a batch is kept and forwarded.
                location = locationResult.getLastLocation();
                onLocationUpdate(location);
            }
        };
    }

    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        InstallerLog.i(TAG, "onActivityResult");
        switch (requestCode) {
            // Check for the integer request code originally supplied to startResolutionForResult().
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        InstallerLog.i(TAG, "User agreed to make required location settings changes.");
                        startLocationUpdates();
                        break;
                    case Activity.RESULT_CANCELED:
                        InstallerLog.i(TAG, "User chose not to make required location settings changes.");
                        // Declining the settings change closes the screen, because no location
                        // updates can be started.
                        finish();
                        break;
                    default:
                        InstallerLog.i(TAG, "No required location settings changes.");
                        break;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void startLocationUpdates() {

        if (!hasGPS()) {
            InstallerLog.e(TAG, "startLocationUpdates: Devices has no GPS");
            return;
        }

        InstallerLog.i(TAG, "startLocationUpdates");

        // Settings are checked on every start. Success also needs the fine location permission; a
        // later grant re-enters this method from onRequestPermissionsResult.
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(this, locationSettingsResponse -> {
                    InstallerLog.i(TAG, "checkLocationSettings: onSuccess");
                    if (checkPermissions()) {
                        InstallerLog.i(TAG, "All locations settings OK! Starting GPS updates...");

                        //noinspection MissingPermission
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                mLocationCallback, null);
                    } else {
                        requestPermissions();
                    }
                })
                .addOnFailureListener(this, e -> {
                    InstallerLog.i(TAG, "checkLocationSettings: onFailure");

                    // The status code of the settings failure decides whether the user can be
                    // shown a dialog to fix it.
                    int statusCode = ((ApiException) e).getStatusCode();
                    switch (statusCode) {
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            InstallerLog.i(TAG, "Requesting permission via intent");
                            // Location settings are not satisfied, but this can be fixed
                            // by showing the user a dialog.
                            try {
                                // Show the dialog by calling startResolutionForResult(),
                                // and check the result in onActivityResult().
                                ResolvableApiException rae = (ResolvableApiException) e;
                                // The user's answer comes back to onActivityResult under
                                // REQUEST_CHECK_SETTINGS.
                                rae.startResolutionForResult(LocationDrawerActivity.this, REQUEST_CHECK_SETTINGS);
                            } catch (IntentSender.SendIntentException sie) {
                                InstallerLog.e(TAG, "PendingIntent unable to execute request.");
                            }
                            break;
                        case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                            InstallerLog.e(TAG, "Location settings are inadequate, and cannot be " +
                                    "fixed here. Fix in Settings.");
                            String errorMessage = "Location settings are inadequate, and cannot be " +
                                    "fixed here. Fix in Settings.";
                            Toast.makeText(LocationDrawerActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            InstallerLog.e(TAG, "No Location Updates.");

                    }
                });
    }

    protected void stopLocationUpdates() {
        InstallerLog.i(TAG, "stopLocationUpdates");

        if (mFusedLocationClient != null && mLocationCallback != null) {
            // Removing the callback on stop means no fixes are delivered while the activity is not
            // visible.
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        InstallerLog.i(TAG, "onStart");
        // Starting again on every onStart re-checks settings and permission each time the screen
        // returns.
        startLocationUpdates();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopLocationUpdates();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The location may be null if no fix has arrived yet.
        savedInstanceState.putParcelable(KEY_LOCATION, location);
        super.onSaveInstanceState(savedInstanceState);
    }

    // ------------------------------------ Permissions ------------------------------------

    /**
     * Return the current state of the permissions needed.
     */
    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermissions() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Never Ask Again" checkbox.

        if (shouldProvideRationale) {
            InstallerLog.i(TAG, "Requesting permission with rationale");
            showPermissionSnackBar();
        } else {
            InstallerLog.i(TAG, "Requesting permission");
            // There has never been an explicit request to access location data, so request it.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        InstallerLog.i(TAG, "onRequestPermissionResult");
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // An interrupted request returns an empty array; nothing is started or shown.
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                InstallerLog.i(TAG, "User interaction cancelled");
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                InstallerLog.i(TAG, "Permission granted, updates requested, starting location updates");
                startLocationUpdates();
            } else {
                InstallerLog.e(TAG, "Permission denied");
                // Permission denied.

                showSnackbar(
                        R.string.permission_rationale,
                        R.string.settings,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The settings screen opened is for this fixed package name, not
                                // one read from the running context.
                                Uri uri = Uri.fromParts("package",
                                        "com.dallator.cnMaestro.installer", null);
                                intent.setData(uri);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        });
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showPermissionSnackBar() {
        showSnackbar(R.string.permission_rationale, android.R.string.ok,
                view -> ActivityCompat.requestPermissions(LocationDrawerActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_PERMISSIONS_REQUEST_CODE));
    }

}
