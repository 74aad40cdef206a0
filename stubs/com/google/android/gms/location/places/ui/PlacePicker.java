// Stand-in for com.google.android.gms.location.places.ui.PlacePicker (Google Play services, which no machine here has): the map picker lives in
// the Google Play services app, so building its intent reports that app missing (the callers then
// tell the user); getPlace reads a place that a result intent carries as the extras
// "latitude", "longitude" and "address".
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {
    private PlacePicker() {
    }

    public static Place getPlace(Context context, final Intent data) {
        final LatLng latLng = new LatLng(data.getDoubleExtra("latitude", 0), data.getDoubleExtra("longitude", 0));
        final String address = data.getStringExtra("address");
        return new Place() {
            @Override
            public LatLng getLatLng() {
                return latLng;
            }

            @Override
            public CharSequence getAddress() {
                return address;
            }
        };
    }

    public static class IntentBuilder {
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            throw new GooglePlayServicesNotAvailableException(1);
        }
    }
}
