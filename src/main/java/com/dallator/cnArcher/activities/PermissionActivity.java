/*
 * Runs a chain of Android runtime permission checks for activities that extend it: storage, then
 * location, then camera, and each step moves on only once its permission is granted. Subclasses
 * register the checks they need by OR-ing flag constants into a bit mask through addPermission
 * during onCreate, and the chain starts in onPostCreate. Denials and cancellations are answered
 * with a snackbar that either requests again or opens the app settings screen, and coming back
 * from settings restarts the chain. Results reach subclasses through the
 * onRequestPermissionSuccess and handleRequestPermissionFail hooks.
 */
package com.dallator.cnArcher.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.dallator.cnArcher.base.ui.CambiumBaseActivity;
import com.dallator.cnArcher.utils.InstallerLog;

public abstract class PermissionActivity extends CambiumBaseActivity {

    /**
     * Each flag is a distinct power of two, so it serves both as a bit in permission_mask and as
     * the request code passed to the system. Wi-Fi (bit 3) is handled in results and messages, but
     * no check in the chain tests it.
     */
    protected static final int PERMISSION_WIFI = 8;
    protected static final int PERMISSION_LOCATION = 4;
    protected static final int PERMISSION_STORAGE = 2;
    protected static final int PERMISSION_CAMERA = 16;
    private static final String PERMISSION_CHECK = "permission check pre requisite not filled.Skipping the permission check";
    /**
     * Kept apart from the flag values so that onActivityResult can tell the return from the
     * settings screen from other results.
     */
    private final int REQUEST_CODE_APP_SETTINGS = 5001;
    /**
     * Bits are only ever added, so once onCreate has run the storage bit (2) keeps the mask
     * nonzero.
     */
    private int permission_mask = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Storage is registered for every subclass. A subclass adds more flags after calling
        // super.onCreate, and they still take effect because the chain only starts in
        // onPostCreate.
        addPermission(PERMISSION_STORAGE);
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after the subclass's whole onCreate, so all flags are in the mask
        // before the first check.
        startRegisteredPermissionsCheck();
    }

    private void startRegisteredPermissionsCheck() {
        // Every pass begins with storage; location and camera are reached only through it, either
        // directly or from onRequestPermissionsResult.
        checkStoragePermission();
    }

    protected void checkStoragePermission() {
        // Below Android 6.0, permissions are granted at install time, so the chain is skipped and
        // no success hook fires.
        if (permission_mask != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Bit 1 is the value 2, which matches PERMISSION_STORAGE. With a mask of 6 (storage
            // plus location) this test is true.
            if (isBitSet(permission_mask, 1)) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // The chain pauses here and resumes from onRequestPermissionsResult once the
                    // user answers.
                    requestPermissions(PERMISSION_STORAGE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                } else {
                    // Having storage access turns the logger preference on; the denial path in
                    // onRequestPermissionsResult turns it off.
                    PrefManager.getInstance().putBoolean("IsLoggerOn", true);
                    onRequestPermissionSuccess(PERMISSION_STORAGE);
                    InstallerLog.d(TAG, "Storage Permission granted.Checking Location Permission.");
                    checkLocationPermission();
                }
            } else {
                InstallerLog.d(TAG, "Storage permission mask not set.Checking location Permission.");
                checkLocationPermission();
            }
        } else {
            InstallerLog.d(TAG, PERMISSION_CHECK);
        }
    }

    protected void checkLocationPermission() {
        if (permission_mask != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Bit 2 is the value 4, which matches PERMISSION_LOCATION.
            if (isBitSet(permission_mask, 2)) {
                // The request is skipped only when both fine and coarse location are already
                // granted; if either is missing, both are asked for together.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(PERMISSION_LOCATION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
                } else {
                    onRequestPermissionSuccess(PERMISSION_LOCATION);
                    InstallerLog.d(TAG, "Location Permission granted.Checking Camera Permission.");
                    checkCameraPermissions();
                }
            } else {
                InstallerLog.d(TAG, "Location permission mask not set.Checking Camera Permission.");
                checkCameraPermissions();
            }
        } else {
            InstallerLog.d(TAG, PERMISSION_CHECK);
        }
    }

    protected void checkCameraPermissions() {
        if (permission_mask != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Bit 4 is the value 16, which matches PERMISSION_CAMERA. Camera ends the chain, so no
            // further check follows either branch.
            if (isBitSet(permission_mask, 4)) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(PERMISSION_CAMERA, new String[]{Manifest.permission.CAMERA});
                } else {
                    onRequestPermissionSuccess(PERMISSION_CAMERA);
                    InstallerLog.d(TAG, "Camera Permission granted.");
                }
            } else {
                InstallerLog.d(TAG, "Camera permission mask not set.");
            }
        } else {
            InstallerLog.d(TAG, PERMISSION_CHECK);
        }
    }

    /**
     * Chooses between explaining and asking. The rationale test looks only at the first permission
     * in the array, so for location the fine-location state decides. When a rationale is due, the
     * system dialog waits until the user taps OK on the snackbar.
     */
    private void requestPermissions(int requestCode, String[] permissions) {
        final boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(PermissionActivity.this, permissions[0]);
        if (shouldShow) {
            final int permissionReqId = getPermissionRationaleMessage(requestCode);
            InstallerLog.d(TAG, "Asking for permission with Rational Message :: " + getString(permissionReqId));
            showPermissionSnackBar(permissionReqId, permissions, requestCode);
        } else {
            InstallerLog.i(TAG, "Requesting permission Request Code :: " + requestCode);
            ActivityCompat.requestPermissions(PermissionActivity.this, permissions, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length <= 0) {
            final int permissionReqId = getPermissionRationaleMessage(requestCode);
            InstallerLog.e(TAG, "User interaction was cancelled. Message :: " + getString(permissionReqId));
            showPermissionSnackBar(permissionReqId, permissions, requestCode);
        } else {
            // Only grantResults[0] is read, so for the location request the fine-location result
            // alone decides success. Granted storage and location continue the chain, camera and
            // Wi-Fi end it, and any denial stops it.
            switch (requestCode) {
                case PERMISSION_WIFI:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        InstallerLog.d(TAG, "Wi-Fi Permission Granted. Request Code :: " + requestCode);
                        onRequestPermissionSuccess(requestCode);
                    } else {
                        InstallerLog.d(TAG, "Wi-Fi Permission not Granted. Request Code :: " + requestCode);
                        onRequestPermissionFail(requestCode, permissions);
                    }
                    break;
                case PERMISSION_LOCATION:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        InstallerLog.d(TAG, "Location Permission Granted. Request Code :: " + requestCode);
                        onRequestPermissionSuccess(requestCode);
                        checkCameraPermissions();
                    } else {
                        InstallerLog.d(TAG, "Location Permission not Granted. Request Code :: " + requestCode);
                        onRequestPermissionFail(requestCode, permissions);
                    }
                    break;
                case PERMISSION_STORAGE:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        PrefManager.getInstance().putBoolean("IsLoggerOn", true);
                        onRequestPermissionSuccess(requestCode);
                        InstallerLog.d(TAG, "Storage Permission granted.Request Code :: " + requestCode);
                        checkLocationPermission();
                    } else {
                        InstallerLog.d(TAG, "Storage Permission not granted.Request Code :: " + requestCode);
                        PrefManager.getInstance().putBoolean("IsLoggerOn", false);
                        onRequestPermissionFail(requestCode, permissions);
                    }
                    break;
                case PERMISSION_CAMERA:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        InstallerLog.d(TAG, "Camera Permission Granted. Request Code :: " + requestCode);
                        onRequestPermissionSuccess(requestCode);
                    } else {
                        InstallerLog.d(TAG, "Camera Permission not Granted. Request Code :: " + requestCode);
                        onRequestPermissionFail(requestCode, permissions);
                    }
                    break;
                default:
                    // Codes that are not among the flags are only logged.
                    InstallerLog.d(TAG, "No permission request");
                    break;
            }
        }

    }

    /**
     * Hook called once per granted permission, both when it was already granted and when the user
     * grants it; it does nothing by default.
     */
    protected void onRequestPermissionSuccess(final int requestCode) {

    }

    /**
     * Return true to take over denial handling and suppress the default snackbars in
     * onRequestPermissionFail.
     */
    protected boolean handleRequestPermissionFail() {
        return false;
    }

    /**
     * OK sends the system request again with the same permissions and code, so the answer arrives
     * in onRequestPermissionsResult once more.
     */
    private void showPermissionSnackBar(final int messageID, final String[] permissions, final int requestCode) {
        showSnackbar(messageID, android.R.string.ok,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(PermissionActivity.this, permissions, requestCode);
                    }
                });
    }

    private void onRequestPermissionFail(final int requestCode, final String[] permissions) {
        InstallerLog.e(TAG, "onRequestPermissionFail :: Request code :: " + requestCode);
        if (!handleRequestPermissionFail()) {
            // A false rationale after a denial is taken to mean the user chose not to be asked
            // again. The system dialog would then not appear, so the settings screen is offered
            // instead.
            final boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(PermissionActivity.this, permissions[0]);
            final int permissionReqId = getPermissionRationaleMessage(requestCode);
            if (shouldShow) {
                InstallerLog.d(TAG, "Asking for permission with Rational Message :: " + getString(permissionReqId));
                showPermissionSnackBar(permissionReqId, permissions, requestCode);
            } else {
                InstallerLog.e(TAG, "User has selected the Don't show again option on dialog.Opening Settings option for user.");
                showSnackbar(permissionReqId, R.string.settings,
                        view -> {
                            // Build intent that displays the App settings screen.
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", "com.dallator.cnMaestro.installer", null);
                            intent.setData(uri);
                            // Started for a result so that onActivityResult can rerun the checks
                            // when the user returns.
                            startActivityForResult(intent, REQUEST_CODE_APP_SETTINGS);
                        });
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE_APP_SETTINGS) {
            InstallerLog.d(TAG, "User came back from settings activity.Checking permission again.");
            // Restarts from storage; steps that are already granted pass straight through and fire
            // the success hook again.
            startRegisteredPermissionsCheck();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void addPermission(int permission) {
        permission_mask |= permission;
    }

    /**
     * Tests one bit by position. For n = 6 and bit = 2, (6 >> 2) & 1 is 1, so the result is true;
     * for bit = 4 it is 0.
     */
    private boolean isBitSet(int n, int bit) {
        return (((n >> bit) & 1) == 1);
    }

    /**
     * Maps a request code to its rationale string resource; any code outside the four flags falls
     * back to the generic message.
     */
    protected int getPermissionRationaleMessage(final int requestCode) {
        switch (requestCode) {
            case PERMISSION_CAMERA:
                return R.string.camera_permission_rationale;
            case PERMISSION_LOCATION:
                return R.string.permission_rationale;
            case PERMISSION_STORAGE:
                return R.string.storage_permission_rationale;
            case PERMISSION_WIFI:
                return R.string.wifi_permission_rationale;
        }
        return R.string.generic_permission_rationale;
    }
}
