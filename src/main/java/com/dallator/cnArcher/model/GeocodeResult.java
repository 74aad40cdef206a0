package com.dallator.cnArcher.model;

import android.location.Location;

/**
 * Position found for an address; getAddress() is the address as it was asked for, so that it
 * can be matched to the work order it came from.
 */
public class GeocodeResult {
    private final String address;
    private String formattedAddress;
    private double latitude;
    private double longitude;

    public GeocodeResult(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Location toLocation() {
        Location location = new Location(formattedAddress);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }
}
