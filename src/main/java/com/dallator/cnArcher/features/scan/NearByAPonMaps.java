package com.dallator.cnArcher.features.scan;

import android.location.Location;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.dallator.cnArcher.R;
import com.dallator.cnArcher.base.pref.PrefManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The nearby APs of NearByAPActivity, on a map as well as in the list. Each AP is a marker tagged
 * with its APModel; a tap on its info window selects that AP and returns it as the list's Next
 * button does. Launched with "launch_for_first_time" (no SM type or summary) it only loads the map,
 * so that the map is cached for offline use.
 */
public class NearByAPonMaps extends NearByAPActivity implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

    private static final String TAG = NearByAPonMaps.class.getSimpleName();
    private GoogleMap googleMap;
    private MapView mapView;
    private boolean launchForFirstTime;
    private FusedLocationProviderClient locationClient;
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // One fix is enough: the APs are listed by their distance from it.
            locationClient.removeLocationUpdates(this);
            onLocationFix(locationResult.getLastLocation());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPermission(PERMISSION_LOCATION);
        launchForFirstTime = getIntent().getBooleanExtra("launch_for_first_time", false);
        setContentView(R.layout.activity_nearby_ap_maps);
        initSuperViews();
        locationClient = LocationServices.getFusedLocationProviderClient(this);

        mapView = new MapView(this, null);
        ((FrameLayout) findViewById(R.id.map)).addView(mapView);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    protected void onRequestPermissionSuccess(int requestCode) {
        super.onRequestPermissionSuccess(requestCode);
        // The first launch only loads the map: without an SM there is nothing to list.
        if (requestCode == PERMISSION_LOCATION && mLastLocation == null && !launchForFirstTime) {
            LocationRequest request = new LocationRequest();
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            //noinspection MissingPermission
            locationClient.requestLocationUpdates(request, locationCallback, null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        locationClient.removeLocationUpdates(locationCallback);
        mapView.onDestroy();
        super.onDestroy();
    }

    private void onLocationFix(Location location) {
        if (location != null) {
            onLocationFetched(location);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        getPrefManager().putBoolean(PrefManager.IS_MAP_LOADED_FOR_FIRST_TIME, true);
        googleMap.setInfoWindowAdapter(new CustomInfoWindowAdapter(this));
        googleMap.setOnInfoWindowClickListener(this);
        showMarkers();
    }

    @Override
    public void onBoxTypeRetrieved() {
        super.onBoxTypeRetrieved();
        showMarkers();
    }

    /**
     * Only APs get markers: CustomInfoWindowAdapter reads every marker's tag as an APModel.
     */
    private void showMarkers() {
        if (googleMap == null || apList == null) {
            return;
        }
        googleMap.clear();
        for (APModel ap : apList) {
            Marker marker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(ap.getLatitude(), ap.getLongitude()))
                    .title(ap.getDeviceName()));
            marker.setTag(ap);
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        onAPSelected((APModel) marker.getTag());
        onNextButtonClicked(btnNext);
    }
}
